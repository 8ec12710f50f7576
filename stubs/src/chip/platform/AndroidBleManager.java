// Stand-in for the Matter controller library's chip.platform.AndroidBleManager (keeps the GATT links the controller uses).
package chip.platform;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidBleManager {
  private final Map<Integer, BluetoothGatt> connections = new ConcurrentHashMap<>();
  private final BluetoothGattCallback callback = new BluetoothGattCallback() {};
  private int nextConnectionId = 1;
  private volatile BleCallback bleCallback;

  public AndroidBleManager(Context context) {}

  /** Registers a GATT link and returns its non-zero connection id. */
  public synchronized int addConnection(BluetoothGatt gatt) {
    int connId = nextConnectionId++;
    connections.put(connId, gatt);
    return connId;
  }

  public BluetoothGatt getConnection(int connId) {
    return connections.get(connId);
  }

  /** Drops the link and tells the BleCallback, as the stack does once it has closed BLE. */
  public void closeConnection(int connId) {
    if (connections.remove(connId) != null && bleCallback != null) {
      bleCallback.onCloseBleComplete(connId);
    }
  }

  public void setBleCallback(BleCallback bleCallback) {
    this.bleCallback = bleCallback;
  }

  public BluetoothGattCallback getCallback() {
    return callback;
  }
}
