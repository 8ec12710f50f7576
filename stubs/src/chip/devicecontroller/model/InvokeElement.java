// Stand-in for the Matter controller library's chip.devicecontroller.model.InvokeElement.
package chip.devicecontroller.model;

public final class InvokeElement {
  private final int endpointId;
  private final Integer groupId;
  private final long clusterId;
  private final long commandId;
  private final String jsonString;

  private InvokeElement(int endpointId, Integer groupId, long clusterId, long commandId, String jsonString) {
    this.endpointId = endpointId;
    this.groupId = groupId;
    this.clusterId = clusterId;
    this.commandId = commandId;
    this.jsonString = jsonString;
  }

  /**
   * The tlv bytes are dropped here, unlike the library, which keeps them for the invoke; only the
   * JSON form is held.
   */
  public static InvokeElement newInstance(int endpointId, long clusterId, long commandId, byte[] tlv, String jsonString) {
    return new InvokeElement(endpointId, null, clusterId, commandId, jsonString);
  }

  public static InvokeElement newGroupInstance(int groupId, long clusterId, long commandId, byte[] tlv, String jsonString) {
    return new InvokeElement(0, groupId, clusterId, commandId, jsonString);
  }

  public int getEndpointId() {
    return endpointId;
  }

  public Integer getGroupId() {
    return groupId;
  }

  public long getClusterId() {
    return clusterId;
  }

  public long getCommandId() {
    return commandId;
  }

  public String getJsonString() {
    return jsonString;
  }
}
