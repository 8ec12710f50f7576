// Stand-in for the Matter controller library's chip.devicecontroller.ChipClusterException (an interaction status from a device).
package chip.devicecontroller;

public class ChipClusterException extends Exception {
  public long errorCode;

  public ChipClusterException(long errorCode) {
    super(String.format("status 0x%X", errorCode));
    this.errorCode = errorCode;
  }
}
