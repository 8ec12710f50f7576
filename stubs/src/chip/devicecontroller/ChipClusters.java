// Stand-in for the Matter controller library's chip.devicecontroller.ChipClusters (the clusters the code reads, answered by the simulated device).
package chip.devicecontroller;

import chip.devicecontroller.ChipStructs.AccessControlClusterAccessControlEntryStruct;
import chip.devicecontroller.ChipStructs.AccessControlClusterAccessControlTargetStruct;
import chip.devicecontroller.model.ChipAttributePath;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChipClusters {
  public interface DefaultClusterCallback {
    void onSuccess();

    void onError(Exception error);
  }

  public interface IntegerAttributeCallback {
    void onSuccess(int value);

    void onError(Exception error);
  }

  public interface LongAttributeCallback {
    void onSuccess(long value);

    void onError(Exception error);
  }

  public abstract static class BaseChipCluster {
    protected final long devicePtr;
    protected final int endpointId;
    private final long clusterId;

    protected BaseChipCluster(long devicePtr, int endpointId, long clusterId) {
      this.devicePtr = devicePtr;
      this.endpointId = endpointId;
      this.clusterId = clusterId;
    }

    /** Reads an attribute of this cluster on the device behind the pointer, off the caller's thread. */
    protected interface ValueConsumer {
      void accept(Object value) throws Exception;
    }

    /**
     * Reads are answered from the simulated session on the SimulatedDevices thread, with no
     * request sent to a device, and are always fabric-filtered; a pointer that no longer has a
     * session ends in onError.
     */
    protected void read(long attributeId, ValueConsumer onValue, java.util.function.Consumer<Exception> onError) {
      SimulatedDevices.post(() -> {
        try {
          SimulatedDevices.Session session = SimulatedDevices.session(devicePtr);
          onValue.accept(session.read(ChipAttributePath.newInstance(endpointId, clusterId, attributeId), true));
        } catch (Exception e) {
          onError.accept(e);
        }
      });
    }

    protected void readInteger(long attributeId, IntegerAttributeCallback callback) {
      read(attributeId, v -> callback.onSuccess(((Number) v).intValue()), callback::onError);
    }
  }

  public static class NetworkCommissioningCluster extends BaseChipCluster {
    public NetworkCommissioningCluster(long devicePtr, int endpointId) {
      super(devicePtr, endpointId, 0x31);
    }

    public void readFeatureMapAttribute(LongAttributeCallback callback) {
      read(0xFFFC, v -> callback.onSuccess(((Number) v).longValue()), callback::onError);
    }
  }

  public static class BasicInformationCluster extends BaseChipCluster {
    public BasicInformationCluster(long devicePtr, int endpointId) {
      super(devicePtr, endpointId, 0x28);
    }

    public void readVendorIDAttribute(IntegerAttributeCallback callback) {
      readInteger(2, callback);
    }

    public void readProductIDAttribute(IntegerAttributeCallback callback) {
      readInteger(4, callback);
    }
  }

  public static class OperationalCredentialsCluster extends BaseChipCluster {
    public OperationalCredentialsCluster(long devicePtr, int endpointId) {
      super(devicePtr, endpointId, 0x3E);
    }

    public void readCurrentFabricIndexAttribute(IntegerAttributeCallback callback) {
      readInteger(5, callback);
    }
  }

  public static class AccessControlCluster extends BaseChipCluster {
    public interface AclAttributeCallback {
      void onSuccess(List<AccessControlClusterAccessControlEntryStruct> value);

      void onError(Exception error);
    }

    public AccessControlCluster(long devicePtr, int endpointId) {
      super(devicePtr, endpointId, 0x1F);
    }

    public void readAclAttribute(AclAttributeCallback callback) {
      read(0, v -> {
        JSONArray entries = (JSONArray) v;
        List<AccessControlClusterAccessControlEntryStruct> list = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) list.add(toStruct(entries.getJSONObject(i)));
        callback.onSuccess(list);
      }, callback::onError);
    }

    public void writeAclAttribute(DefaultClusterCallback callback, ArrayList<AccessControlClusterAccessControlEntryStruct> value) {
      SimulatedDevices.post(() -> {
        try {
          JSONArray entries = new JSONArray();
          for (AccessControlClusterAccessControlEntryStruct entry : value) entries.put(toJson(entry));
          SimulatedDevices.Session session = SimulatedDevices.session(devicePtr);
          // The whole list is stored through the simulated session with no data version and no
          // timed write, instead of being sent to the device as a write request.
          session.write(ChipAttributePath.newInstance(endpointId, 0x1F, 0), entries, Optional.empty());
          callback.onSuccess();
        } catch (Exception e) {
          callback.onError(e);
        }
      });
    }

    private static AccessControlClusterAccessControlEntryStruct toStruct(JSONObject o) throws JSONException {
      ArrayList<Long> subjects = null;
      JSONArray s = o.optJSONArray("subjects");
      if (s != null) {
        subjects = new ArrayList<>();
        for (int i = 0; i < s.length(); i++) subjects.add(s.getLong(i));
      }
      ArrayList<AccessControlClusterAccessControlTargetStruct> targets = null;
      JSONArray t = o.optJSONArray("targets");
      if (t != null) {
        targets = new ArrayList<>();
        for (int i = 0; i < t.length(); i++) {
          JSONObject target = t.getJSONObject(i);
          targets.add(new AccessControlClusterAccessControlTargetStruct(
              target.has("cluster") ? target.getLong("cluster") : null,
              target.has("endpoint") ? target.getInt("endpoint") : null,
              target.has("deviceType") ? target.getLong("deviceType") : null));
        }
      }
      return new AccessControlClusterAccessControlEntryStruct(o.getInt("privilege"), o.getInt("authMode"), subjects,
          targets, Optional.empty(), o.getInt("fabricIndex"));
    }

    private static JSONObject toJson(AccessControlClusterAccessControlEntryStruct e) throws JSONException {
      JSONObject o = new JSONObject().put("privilege", e.privilege).put("authMode", e.authMode)
          .put("fabricIndex", e.fabricIndex);
      if (e.subjects != null) o.put("subjects", new JSONArray(e.subjects));
      if (e.targets != null) {
        JSONArray targets = new JSONArray();
        for (AccessControlClusterAccessControlTargetStruct t : e.targets) {
          JSONObject target = new JSONObject();
          if (t.cluster != null) target.put("cluster", t.cluster);
          if (t.endpoint != null) target.put("endpoint", t.endpoint);
          if (t.deviceType != null) target.put("deviceType", t.deviceType);
          targets.put(target);
        }
        o.put("targets", targets);
      }
      return o;
    }
  }
}
