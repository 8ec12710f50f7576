// Stand-in for the Matter controller library's chip.devicecontroller.model.AttributeState.
package chip.devicecontroller.model;

import org.json.JSONObject;

public final class AttributeState {
  private final JSONObject json;

  public AttributeState(JSONObject json) {
    this.json = json;
  }

  /** The value as TLV-JSON: one member named "attributeId:TYPE". */
  public JSONObject getJson() {
    return json;
  }

  @Override
  public String toString() {
    return json.toString();
  }
}
