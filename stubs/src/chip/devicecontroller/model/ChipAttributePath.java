// Stand-in for the Matter controller library's chip.devicecontroller.model.ChipAttributePath.
package chip.devicecontroller.model;

import java.util.Objects;

/**
 * Holds fixed numeric ids only; the library's path holds ChipPathId values that may be wildcards,
 * and its getters return those.
 */
public final class ChipAttributePath {
  private final int endpointId;
  private final long clusterId;
  private final long attributeId;

  private ChipAttributePath(int endpointId, long clusterId, long attributeId) {
    this.endpointId = endpointId;
    this.clusterId = clusterId;
    this.attributeId = attributeId;
  }

  public static ChipAttributePath newInstance(int endpointId, long clusterId, long attributeId) {
    return new ChipAttributePath(endpointId, clusterId, attributeId);
  }

  public int getEndpointId() {
    return endpointId;
  }

  public long getClusterId() {
    return clusterId;
  }

  public long getAttributeId() {
    return attributeId;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ChipAttributePath)) return false;
    ChipAttributePath p = (ChipAttributePath) o;
    return endpointId == p.endpointId && clusterId == p.clusterId && attributeId == p.attributeId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(endpointId, clusterId, attributeId);
  }

  @Override
  public String toString() {
    return String.format("Endpoint: %d, cluster: 0x%X, attribute: 0x%X", endpointId, clusterId, attributeId);
  }
}
