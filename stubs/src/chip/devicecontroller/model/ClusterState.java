// Stand-in for the Matter controller library's chip.devicecontroller.model.ClusterState.
package chip.devicecontroller.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps attribute values only; the library's ClusterState also keeps event states and a data
 * version.
 */
public final class ClusterState {
  private final Map<Long, AttributeState> attributeStates = new LinkedHashMap<>();

  public Map<Long, AttributeState> getAttributeStates() {
    return attributeStates;
  }

  @Override
  public String toString() {
    return attributeStates.toString();
  }
}
