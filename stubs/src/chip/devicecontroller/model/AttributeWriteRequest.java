// Stand-in for the Matter controller library's chip.devicecontroller.model.AttributeWriteRequest.
package chip.devicecontroller.model;

import java.util.Optional;

/**
 * Holds only a JSON value; the library's AttributeWriteRequest can also carry the value as TLV
 * bytes.
 */
public final class AttributeWriteRequest {
  private final ChipAttributePath path;
  private final String json;
  private final Optional<Integer> dataVersion;

  private AttributeWriteRequest(ChipAttributePath path, String json, Optional<Integer> dataVersion) {
    this.path = path;
    this.json = json;
    this.dataVersion = dataVersion;
  }

  public static AttributeWriteRequest newInstance(int endpointId, long clusterId, long attributeId, String json) {
    return newInstance(endpointId, clusterId, attributeId, json, Optional.empty());
  }

  public static AttributeWriteRequest newInstance(
      int endpointId, long clusterId, long attributeId, String json, Optional<Integer> dataVersion) {
    return new AttributeWriteRequest(ChipAttributePath.newInstance(endpointId, clusterId, attributeId), json, dataVersion);
  }

  public ChipAttributePath getPath() {
    return path;
  }

  public String getJson() {
    return json;
  }

  public Optional<Integer> getDataVersion() {
    return dataVersion;
  }
}
