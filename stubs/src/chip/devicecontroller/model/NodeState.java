// Stand-in for the Matter controller library's chip.devicecontroller.model.NodeState (a report's attribute values).
package chip.devicecontroller.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NodeState {
  private final Map<Integer, EndpointState> endpointStates = new LinkedHashMap<>();

  public Map<Integer, EndpointState> getEndpointStates() {
    return endpointStates;
  }

  /** Adds one attribute value to the report. */
  public void add(ChipAttributePath path, AttributeState state) {
    endpointStates.computeIfAbsent(path.getEndpointId(), e -> new EndpointState())
        .getClusterStates().computeIfAbsent(path.getClusterId(), c -> new ClusterState())
        .getAttributeStates().put(path.getAttributeId(), state);
  }

  @Override
  public String toString() {
    return "NodeState" + endpointStates;
  }
}
