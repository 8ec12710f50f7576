// Stand-in for the Matter controller library's chip.devicecontroller.ChipDeviceControllerException.
package chip.devicecontroller;

public class ChipDeviceControllerException extends RuntimeException {
  public long errorCode;

  public ChipDeviceControllerException(long errorCode, String message) {
    super(message + String.format(" (error 0x%X)", errorCode));
    this.errorCode = errorCode;
  }
}
