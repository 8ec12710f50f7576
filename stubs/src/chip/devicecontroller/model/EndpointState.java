// Stand-in for the Matter controller library's chip.devicecontroller.model.EndpointState.
package chip.devicecontroller.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EndpointState {
  private final Map<Long, ClusterState> clusterStates = new LinkedHashMap<>();

  public Map<Long, ClusterState> getClusterStates() {
    return clusterStates;
  }

  @Override
  public String toString() {
    return clusterStates.toString();
  }
}
