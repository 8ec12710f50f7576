// Stand-in for the Matter controller library's chip.platform.BleCallback.
package chip.platform;

public interface BleCallback {
  void onCloseBleComplete(int connId);

  void onNotifyChipConnectionClosed(int connId);
}
