// Stand-in for the Matter controller library's chip.devicecontroller.GetConnectedDeviceCallbackJni.
package chip.devicecontroller;

public class GetConnectedDeviceCallbackJni {
  public interface GetConnectedDeviceCallback {
    void onDeviceConnected(long devicePointer);

    void onConnectionFailure(long nodeId, Exception error);
  }
}
