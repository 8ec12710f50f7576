// Stand-in for the Matter controller library's chip.devicecontroller.model.ChipEventPath (simulated devices have no events).
package chip.devicecontroller.model;

public final class ChipEventPath {
  private ChipEventPath() {}
}
