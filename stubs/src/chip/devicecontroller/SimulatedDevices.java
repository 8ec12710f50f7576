// Stand-in for the Matter devices the controller reaches: simulated devices held in memory, read from a settings file (not rebuilt devices).
package chip.devicecontroller;

import chip.devicecontroller.model.AttributeState;
import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.NodeState;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The devices named in the settings file (system property {@value #SETTINGS_PROPERTY}, default
 * stubs/devices.json, or {@link #setSettingsFile}), and the sessions (device pointers) the
 * controller holds to them. Each device: discriminator, passcode, vendorId, productId, wifi,
 * thread, bleAddress (reached over BLE at that address), ipAddress and port (reached there once
 * onNetwork), commissioningWindowOpen (default true), "attributes" ("endpoint/cluster/attribute":
 * JSON value) and "commands" ("endpoint/cluster/command": {attribute: a value, "!" to negate it,
 * or "$N" for command field N}). Commissioning adds a fabric and its administer ACL entry; over
 * BLE the device joins the network with the credentials it supports.
 */
public final class SimulatedDevices {
  public static final String SETTINGS_PROPERTY = "matter.devices";

  // Interaction Model status codes (Matter specification).
  static final int UNSUPPORTED_ENDPOINT = 0x7F;
  static final int UNSUPPORTED_COMMAND = 0x81;
  static final int INVALID_COMMAND = 0x85;
  static final int UNSUPPORTED_ATTRIBUTE = 0x86;
  static final int CONSTRAINT_ERROR = 0x87;
  static final int UNSUPPORTED_WRITE = 0x88;
  static final int DATA_VERSION_MISMATCH = 0x92;
  static final int UNSUPPORTED_CLUSTER = 0xC3;

  private static final ChipAttributePath ACL = ChipAttributePath.newInstance(0, 0x1F, 0);
  private static final ChipAttributePath CURRENT_FABRIC_INDEX = ChipAttributePath.newInstance(0, 0x3E, 5);
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "chip-devices");
    t.setDaemon(true);
    return t;
  });
  private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
  private static final AtomicLong nextPointer = new AtomicLong(0x1000);
  private static String settingsFile = System.getProperty(SETTINGS_PROPERTY, "stubs/devices.json");
  private static List<Device> devices;

  private SimulatedDevices() {}

  /** Names another settings file; the devices are read from it afresh on next use. */
  public static synchronized void setSettingsFile(String path) {
    settingsFile = path;
    devices = null;
    sessions.clear();
  }

  public static synchronized List<Device> devices() {
    if (devices == null) {
      try {
        JSONArray list = new JSONObject(new String(Files.readAllBytes(Paths.get(settingsFile)), StandardCharsets.UTF_8))
            .getJSONArray("devices");
        List<Device> loaded = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) loaded.add(new Device(list.getJSONObject(i)));
        devices = loaded;
      } catch (Exception e) {
        throw new IllegalStateException("cannot read simulated devices from " + settingsFile, e);
      }
    }
    return devices;
  }

  static void post(Runnable task) {
    EXECUTOR.execute(task);
  }

  static long open(Device device, ChipDeviceController controller, boolean pase, int bleConnId) {
    long pointer = nextPointer.getAndIncrement();
    sessions.put(pointer, new Session(device, controller, pase, bleConnId));
    return pointer;
  }

  static Session remove(long pointer) {
    return sessions.remove(pointer);
  }

  static Session session(long pointer) {
    Session session = sessions.get(pointer);
    if (session == null) throw new ChipDeviceControllerException(0x03, "no device session for pointer " + pointer);
    return session;
  }

  /** A value as TLV-JSON: a member named "tag:TYPE". */
  static JSONObject tlvJson(Object tag, Object value) throws JSONException {
    return new JSONObject().put(tag + ":" + tlvType(value), value);
  }

  private static String tlvType(Object value) {
    if (value instanceof Boolean) return "BOOL";
    if (value instanceof Double || value instanceof Float || value instanceof java.math.BigDecimal) return "DOUBLE";
    if (value instanceof Number) return ((Number) value).longValue() < 0 ? "INT" : "UINT";
    if (value instanceof String) return "STRING";
    if (value instanceof JSONObject) return "STRUCT";
    if (value instanceof JSONArray) {
      JSONArray a = (JSONArray) value;
      return "ARRAY-" + (a.length() == 0 ? "?" : tlvType(a.opt(0)));
    }
    return "NULL";
  }

  /** The TLV-JSON member numbered [tag] of an object ("tag:TYPE" or plain "tag"), or null. */
  static Object tlvField(JSONObject object, long tag) {
    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
      String key = keys.next();
      if (key.split(":")[0].trim().equals(Long.toString(tag))) return object.opt(key);
    }
    return null;
  }

  /** A written value: the JSON text, or the value of its single "name:TYPE" member. */
  static Object parseValue(String json) throws JSONException {
    Object value = new JSONTokener(json).nextValue();
    if (value instanceof JSONObject && ((JSONObject) value).length() == 1) {
      String key = ((JSONObject) value).keys().next();
      if (key.contains(":")) return ((JSONObject) value).get(key);
    }
    return value;
  }

  private static ChipAttributePath path(String key) {
    String[] p = key.split("/");
    return ChipAttributePath.newInstance(Integer.decode(p[0]), Long.decode(p[1]), Long.decode(p[2]));
  }

  /** One simulated device and its state. */
  public static final class Device {
    public final String name;
    public final int vendorId;
    public final int productId;
    public final boolean wifi;
    public final boolean thread;
    public final String ipAddress;
    public final int port;
    public final String bleAddress;
    volatile int discriminator;
    volatile long passcode;
    volatile boolean onNetwork;
    volatile boolean windowOpen;
    volatile NetworkCredentials network;
    private final Map<ChipAttributePath, Object> attributes = new LinkedHashMap<>();
    private final Map<String, Integer> dataVersions = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> commands = new LinkedHashMap<>();
    private final Map<Long, long[]> fabrics = new LinkedHashMap<>(); // fabric id -> {fabric index, node id}
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    Device(JSONObject o) throws JSONException {
      name = o.optString("name");
      discriminator = o.getInt("discriminator");
      passcode = o.getLong("passcode");
      vendorId = o.getInt("vendorId");
      productId = o.getInt("productId");
      wifi = o.optBoolean("wifi");
      thread = o.optBoolean("thread");
      ipAddress = o.optString("ipAddress", null);
      port = o.optInt("port", 5540);
      bleAddress = o.optString("bleAddress", null);
      onNetwork = o.optBoolean("onNetwork");
      windowOpen = o.optBoolean("commissioningWindowOpen", true);
      JSONObject attrs = o.optJSONObject("attributes");
      for (Iterator<String> k = attrs == null ? null : attrs.keys(); k != null && k.hasNext(); ) {
        String key = k.next();
        attributes.put(path(key), attrs.get(key));
      }
      attributes.putIfAbsent(ChipAttributePath.newInstance(0, 0x28, 2), vendorId);
      attributes.putIfAbsent(ChipAttributePath.newInstance(0, 0x28, 4), productId);
      attributes.putIfAbsent(ChipAttributePath.newInstance(0, 0x31, 0xFFFC), (wifi ? 1 : 0) | (thread ? 2 : 0));
      attributes.putIfAbsent(ACL, new JSONArray());
      JSONObject cmds = o.optJSONObject("commands");
      for (Iterator<String> k = cmds == null ? null : cmds.keys(); k != null && k.hasNext(); ) {
        String key = k.next();
        ChipAttributePath p = path(key);
        commands.put(p.getEndpointId() + "/" + p.getClusterId() + "/" + p.getAttributeId(), cmds.getJSONObject(key));
      }
    }

    synchronized Object get(ChipAttributePath path) throws ChipClusterException {
      Object value = attributes.get(path);
      if (value == null) throw new ChipClusterException(missing(path.getEndpointId(), path.getClusterId(), UNSUPPORTED_ATTRIBUTE));
      return value;
    }

    /** The status for an absent element: the endpoint, else the cluster, else [status]. */
    private synchronized int missing(int endpoint, long cluster, int status) {
      boolean hasEndpoint = false;
      boolean hasCluster = false;
      for (ChipAttributePath p : attributes.keySet()) {
        hasEndpoint |= p.getEndpointId() == endpoint;
        hasCluster |= p.getEndpointId() == endpoint && p.getClusterId() == cluster;
      }
      return !hasEndpoint ? UNSUPPORTED_ENDPOINT : !hasCluster ? UNSUPPORTED_CLUSTER : status;
    }

    synchronized int dataVersion(ChipAttributePath path) {
      return dataVersions.getOrDefault(path.getEndpointId() + "/" + path.getClusterId(), 0);
    }

    /** Sets a value, moves the cluster's data version on and reports it to the subscriptions on it. */
    void set(ChipAttributePath path, Object value) {
      synchronized (this) {
        attributes.put(path, value);
        dataVersions.merge(path.getEndpointId() + "/" + path.getClusterId(), 1, Integer::sum);
      }
      for (Subscription s : subscriptions) {
        if (s.paths.contains(path)) post(() -> s.report(path));
      }
    }

    /** Runs a command the device knows: each effect sets an attribute of the same cluster. */
    void invoke(int endpoint, long cluster, long command, JSONObject fields) throws Exception {
      JSONObject effects;
      synchronized (this) {
        effects = commands.get(endpoint + "/" + cluster + "/" + command);
      }
      if (effects == null) throw new ChipClusterException(missing(endpoint, cluster, UNSUPPORTED_COMMAND));
      Map<ChipAttributePath, Object> values = new LinkedHashMap<>();
      for (Iterator<String> k = effects.keys(); k.hasNext(); ) {
        String key = k.next();
        ChipAttributePath p = ChipAttributePath.newInstance(endpoint, cluster, Long.decode(key));
        Object effect = effects.get(key);
        Object value = effect;
        if ("!".equals(effect)) {
          value = !(Boolean) get(p);
        } else if (effect instanceof String && ((String) effect).startsWith("$")) {
          value = fields == null ? null : tlvField(fields, Long.parseLong(((String) effect).substring(1)));
          if (value == null) throw new ChipClusterException(INVALID_COMMAND);
        }
        values.put(p, value);
      }
      for (Map.Entry<ChipAttributePath, Object> e : values.entrySet()) set(e.getKey(), e.getValue());
    }

    synchronized long[] fabric(long fabricId) {
      return fabrics.get(fabricId);
    }

    /** Joins a fabric (AddNOC): a new fabric index and an administer entry for the commissioner. */
    synchronized void addFabric(long fabricId, long nodeId, long adminNodeId) throws JSONException {
      long index = 1;
      for (long[] f : fabrics.values()) index = Math.max(index, f[0] + 1);
      fabrics.put(fabricId, new long[] {index, nodeId});
      JSONArray acl = new JSONArray(attributes.get(ACL).toString());
      JSONArray subjects = new JSONArray();
      if (adminNodeId != 0) subjects.put(adminNodeId);
      acl.put(new JSONObject().put("privilege", 5).put("authMode", 2).put("subjects", subjects).put("fabricIndex", index));
      set(ACL, acl);
    }

    /** Leaves a fabric (fail-safe expiry), with its access entries. */
    synchronized void removeFabric(long fabricId) throws JSONException {
      long[] f = fabrics.remove(fabricId);
      if (f != null) set(ACL, aclOf(f[0], false));
    }

    synchronized JSONArray aclOf(long fabricIndex, boolean same) throws JSONException {
      JSONArray all = (JSONArray) attributes.get(ACL);
      JSONArray out = new JSONArray();
      for (int i = 0; i < all.length(); i++) {
        if ((all.getJSONObject(i).getLong("fabricIndex") == fabricIndex) == same) out.put(all.get(i));
      }
      return out;
    }

    /** The device on a fabric with this node id, if any. */
    static Device find(long fabricId, long nodeId) {
      for (Device d : devices()) {
        long[] f = d.fabric(fabricId);
        if (f != null && f[1] == nodeId) return d;
      }
      return null;
    }
  }

  /** A controller's session with a device: PASE while commissioning, else CASE. */
  static final class Session {
    final Device device;
    final ChipDeviceController controller;
    final boolean pase;
    final int bleConnId;

    Session(Device device, ChipDeviceController controller, boolean pase, int bleConnId) {
      this.device = device;
      this.controller = controller;
      this.pase = pase;
      this.bleConnId = bleConnId;
    }

    long fabricIndex() {
      long[] f = device.fabric(controller.getFabricId());
      return pase || f == null ? 0 : f[0];
    }

    Object read(ChipAttributePath path, boolean fabricFiltered) throws Exception {
      if (path.equals(CURRENT_FABRIC_INDEX)) return fabricIndex();
      Object value = device.get(path);
      return path.equals(ACL) && fabricFiltered ? device.aclOf(fabricIndex(), true) : value;
    }

    void write(ChipAttributePath path, Object value, Optional<Integer> dataVersion) throws Exception {
      device.get(path);
      if (dataVersion.isPresent() && dataVersion.get() != device.dataVersion(path)) {
        throw new ChipClusterException(DATA_VERSION_MISMATCH);
      }
      // A real Matter device answers UNSUPPORTED_WRITE for every read-only attribute, such as
      // Basic Information HardwareVersion (cluster 0x28, attribute 7). This stub refuses only
      // global attributes, the whole 0x3E cluster and 0x28 attributes below 5, so any other
      // attribute the device holds accepts a write here.
      if (path.getAttributeId() >= 0xFFF8 || path.getClusterId() == 0x3E || path.getClusterId() == 0x28 && path.getAttributeId() < 5) {
        throw new ChipClusterException(UNSUPPORTED_WRITE);
      }
      if (path.equals(ACL)) value = mergeAcl(value);
      device.set(path, value);
    }

    /** An ACL write replaces this fabric's entries only. */
    private JSONArray mergeAcl(Object value) throws Exception {
      if (!(value instanceof JSONArray)) throw new ChipClusterException(CONSTRAINT_ERROR);
      synchronized (device) {
        JSONArray merged = device.aclOf(fabricIndex(), false);
        JSONArray entries = (JSONArray) value;
        for (int i = 0; i < entries.length(); i++) {
          JSONObject e = entries.getJSONObject(i);
          int privilege = e.optInt("privilege");
          int authMode = e.optInt("authMode");
          if (privilege < 1 || privilege > 5 || authMode < 1 || authMode > 3) throw new ChipClusterException(CONSTRAINT_ERROR);
          merged.put(new JSONObject(e.toString()).put("fabricIndex", fabricIndex()));
        }
        return merged;
      }
    }

    NodeState report(List<ChipAttributePath> paths, boolean fabricFiltered, ReportCallback callback) {
      NodeState state = new NodeState();
      for (ChipAttributePath p : paths) {
        try {
          state.add(p, new AttributeState(tlvJson(p.getAttributeId(), read(p, fabricFiltered))));
        } catch (Exception e) {
          callback.onError(p, null, e);
        }
      }
      return state;
    }
  }

  static final class Subscription {
    final List<ChipAttributePath> paths;
    final ReportCallback callback;
    final boolean fabricFiltered;
    final Session session;

    Subscription(Session session, List<ChipAttributePath> paths, ReportCallback callback, boolean fabricFiltered) {
      this.session = session;
      this.paths = new ArrayList<>(paths);
      this.callback = callback;
      this.fabricFiltered = fabricFiltered;
    }

    void report(ChipAttributePath path) {
      List<ChipAttributePath> one = new ArrayList<>();
      one.add(path);
      NodeState state = session.report(one, fabricFiltered, callback);
      if (!state.getEndpointStates().isEmpty()) callback.onReport(state);
    }
  }

  static void subscribe(Subscription subscription, boolean keepSubscriptions) {
    List<Subscription> list = subscription.session.device.subscriptions;
    if (!keepSubscriptions) unsubscribe(subscription.session.device, subscription.session.controller);
    list.add(subscription);
  }

  static void unsubscribe(Device device, ChipDeviceController controller) {
    device.subscriptions.removeIf(s -> s.session.controller == controller);
  }
}
