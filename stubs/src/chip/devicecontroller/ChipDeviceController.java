// Stand-in for the Matter controller library's chip.devicecontroller.ChipDeviceController: a plain controller of the simulated devices (SimulatedDevices).
package chip.devicecontroller;

import android.bluetooth.BluetoothGatt;
import chip.devicecontroller.SimulatedDevices.Device;
import chip.devicecontroller.SimulatedDevices.Session;
import chip.devicecontroller.model.AttributeWriteRequest;
import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.ChipEventPath;
import chip.devicecontroller.model.InvokeElement;
import chip.devicecontroller.model.NodeState;
import chip.devicecontroller.model.Status;
import chip.platform.AndroidBleManager;
import chip.platform.AndroidChipPlatform;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import matter.onboardingpayload.OnboardingPayload;
import matter.onboardingpayload.OnboardingPayloadParser;
import matter.tlv.AnonymousTag;
import matter.tlv.ContextSpecificTag;
import matter.tlv.TlvWriter;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChipDeviceController {
  // Stack error codes reported to the listener.
  static final int INCORRECT_STATE = 0x03;
  static final int INVALID_ARGUMENT = 0x2F;
  static final int TIMEOUT = 0x32;
  /** Stand-in code for a PASE the device refused (the passcode did not match). */
  static final int PASE_REFUSED = 0x38;
  private static final long WAIT_MS = 60_000;
  private static final String[] ATTESTATION_STAGES = {"ArmFailSafe", "ConfigRegulatory", "SendPAICertificateRequest",
      "SendDACCertificateRequest", "SendAttestationRequest", "AttestationVerification", "SendOpCertSigningRequest",
      "ValidateCSR"};
  private static final AtomicLong nextSubscriptionId = new AtomicLong(1);

  private final ControllerParams params;
  private final long controllerNodeId;
  private final Map<Long, Long> paseSessions = new ConcurrentHashMap<>();
  private volatile CompletionListener completionListener;
  private volatile NOCChainIssuer nocChainIssuer;
  private volatile int connectionId;
  private volatile Commissioning commissioning;

  public ChipDeviceController(ControllerParams params) {
    this.params = params;
    this.controllerNodeId = nodeIdOf(params.getOperationalCertificate());
  }

  /** No native library to load. */
  public static void loadJni() {}

  long getFabricId() {
    return params.getFabricId();
  }

  public void setCompletionListener(CompletionListener listener) {
    completionListener = listener;
  }

  public void setNOCChainIssuer(NOCChainIssuer issuer) {
    nocChainIssuer = issuer;
  }

  /** The NOC chain answer to onNOCChainGenerationNeeded; 0 when a commissioning was waiting for it. */
  public long onNOCChainGeneration(ControllerParams chain) {
    Commissioning c = commissioning;
    if (c == null) return INCORRECT_STATE;
    c.signal(() -> c.nocChain = chain);
    return 0;
  }

  public void updateCommissioningNetworkCredentials(NetworkCredentials credentials) {
    Commissioning c = commissioning;
    if (c != null) c.signal(() -> c.credentials = credentials);
  }

  // ---- PASE ----

  public void establishPaseConnection(long deviceId, int connId, long setupPincode) {
    if (connectionId != 0) {
      listener().onError(new Exception("Bluetooth connection already in use"));
      return;
    }
    if (connId == 0) {
      listener().onError(new Exception("Failed to add Bluetooth connection"));
      return;
    }
    connectionId = connId;
    AndroidChipPlatform platform = AndroidChipPlatform.current();
    AndroidBleManager ble = platform == null ? null : platform.getBLEManager();
    BluetoothGatt gatt = ble == null ? null : ble.getConnection(connId);
    String address = gatt == null || gatt.getDevice() == null ? null : gatt.getDevice().getAddress();
    Device found = null;
    for (Device d : SimulatedDevices.devices()) {
      if (d.bleAddress != null && d.bleAddress.equalsIgnoreCase(address)) found = d;
    }
    pase(deviceId, found, setupPincode, connId);
  }

  public void establishPaseConnection(long deviceId, String address, int port, long setupPincode) {
    Device found = null;
    for (Device d : SimulatedDevices.devices()) {
      if (d.onNetwork && d.port == port && d.ipAddress != null && d.ipAddress.equals(address)) found = d;
    }
    pase(deviceId, found, setupPincode, 0);
  }

  /** Finds the device by the code's discriminator, on the network (or, unless onNetworkOnly, over BLE). */
  public void establishPaseConnection(long deviceId, String setupCode, boolean useOnlyOnNetworkDiscovery) {
    OnboardingPayload payload;
    boolean shortDiscriminator = !setupCode.startsWith("MT:");
    try {
      OnboardingPayloadParser parser = new OnboardingPayloadParser();
      payload = shortDiscriminator ? parser.parseManualPairingCode(setupCode) : parser.parseQrCode(setupCode);
    } catch (Exception e) {
      throw new ChipDeviceControllerException(INVALID_ARGUMENT, "invalid setup code: " + e.getMessage());
    }
    Device found = null;
    for (Device d : SimulatedDevices.devices()) {
      int mask = shortDiscriminator ? 0xF00 : 0xFFF;
      boolean reachable = d.onNetwork || !useOnlyOnNetworkDiscovery && d.bleAddress != null;
      if (reachable && d.windowOpen && (d.discriminator & mask) == (payload.getDiscriminator() & mask)) found = d;
    }
    pase(deviceId, found, payload.getSetupPinCode(), 0);
  }

  private void pase(long deviceId, Device device, long setupPincode, int bleConnId) {
    SimulatedDevices.post(() -> {
      long code;
      if (device == null || !device.windowOpen) {
        code = TIMEOUT;
      } else if (device.passcode != setupPincode) {
        code = PASE_REFUSED;
      } else {
        Long old = paseSessions.put(deviceId, SimulatedDevices.open(device, this, true, bleConnId));
        if (old != null) SimulatedDevices.remove(old);
        listener().onStatusUpdate(0);
        code = 0;
      }
      listener().onPairingComplete(code);
    });
  }

  public long getDeviceBeingCommissionedPointer(long nodeId) {
    Long pointer = paseSessions.get(nodeId);
    return pointer == null ? 0 : pointer;
  }

  public void stopDevicePairing(long deviceId) {
    Commissioning c = commissioning;
    if (c != null && c.deviceId == deviceId) c.abort();
    Long pointer = paseSessions.remove(deviceId);
    if (pointer != null) SimulatedDevices.remove(pointer);
  }

  public void shutdownCommissioning() {
    Commissioning c = commissioning;
    if (c != null) c.abort();
  }

  /** Frees the BLE connection id, so that a new BLE PASE may start. */
  public void close() {
    connectionId = 0;
  }

  // ---- Commissioning ----

  public void commissionDevice(long deviceId, CommissionParameters parameters) {
    Long pointer = paseSessions.get(deviceId);
    Commissioning c = new Commissioning(deviceId, pointer == null ? null : SimulatedDevices.session(pointer),
        parameters == null ? null : parameters.getNetworkCredentials());
    commissioning = c;
    Thread thread = new Thread(() -> {
      try {
        c.run();
      } catch (Exception e) {
        if (!c.aborted) listener().onError(e);
      } finally {
        if (commissioning == c) commissioning = null;
      }
    }, "chip-commissioning");
    thread.setDaemon(true);
    thread.start();
  }

  private final class Commissioning {
    final long deviceId;
    final Session session;
    volatile NetworkCredentials credentials;
    volatile ControllerParams nocChain;
    volatile boolean aborted;

    Commissioning(long deviceId, Session session, NetworkCredentials credentials) {
      this.deviceId = deviceId;
      this.session = session;
      this.credentials = credentials;
    }

    synchronized void signal(Runnable change) {
      change.run();
      notifyAll();
    }

    void abort() {
      signal(() -> aborted = true);
    }

    synchronized boolean await(BooleanSupplier done) throws InterruptedException {
      long end = System.currentTimeMillis() + WAIT_MS;
      while (!done.getAsBoolean() && !aborted && System.currentTimeMillis() < end) {
        wait(Math.max(1, end - System.currentTimeMillis()));
      }
      return done.getAsBoolean() && !aborted;
    }

    boolean stage(String stage) {
      if (aborted) return false;
      listener().onCommissioningStageStart(deviceId, stage);
      listener().onCommissioningStatusUpdate(deviceId, stage, 0L);
      return true;
    }

    void fail(String stage, long code) {
      if (aborted) return;
      listener().onCommissioningStatusUpdate(deviceId, stage, code);
      listener().onCommissioningComplete(deviceId, code);
    }

    void run() throws Exception {
      if (session == null) {
        fail("SecurePairing", INCORRECT_STATE);
        return;
      }
      Device device = session.device;
      listener().onReadCommissioningInfo(device.vendorId, device.productId, device.wifi ? 0 : 0xFFFF, device.thread ? 0 : 0xFFFF);
      if (!stage("ReadCommissioningInfo")) return;
      // Attestation stages are only reported as passed; no certificates are read or verified and
      // no attestation delegate is asked, unlike the real controller.
      for (String s : ATTESTATION_STAGES) if (!stage(s)) return;
      NOCChainIssuer issuer = nocChainIssuer;
      if (issuer != null) {
        listener().onCommissioningStageStart(deviceId, "GenerateNOCChain");
        // The AttestationInfo passed here is empty, where the library fills it with the device's
        // attestation data.
        issuer.onNOCChainGenerationNeeded(csrInfo(device), new AttestationInfo());
        // Waits at most WAIT_MS for onNOCChainGeneration, as joinNetwork does for credentials;
        // this timeout is the stub's own.
        if (!await(() -> nocChain != null)) {
          fail("GenerateNOCChain", TIMEOUT);
          return;
        }
        if (isEmpty(nocChain.getRootCertificate()) || isEmpty(nocChain.getOperationalCertificate()) || isEmpty(nocChain.getIpk())) {
          fail("GenerateNOCChain", INVALID_ARGUMENT);
          return;
        }
        listener().onCommissioningStatusUpdate(deviceId, "GenerateNOCChain", 0L);
      }
      if (!stage("SendTrustedRootCert") || !stage("SendNOC")) return;
      device.addFabric(params.getFabricId(), deviceId, controllerNodeId);
      if (!device.onNetwork && !joinNetwork(device)) {
        device.removeFabric(params.getFabricId());
        return;
      }
      for (String s : new String[] {"FindOperationalForCommissioningComplete", "SendComplete"}) {
        if (!stage(s)) {
          device.removeFabric(params.getFabricId());
          return;
        }
      }
      device.windowOpen = false;
      stopDevicePairing(deviceId);
      if (session.bleConnId != 0) {
        listener().onCloseBleComplete();
        AndroidChipPlatform platform = AndroidChipPlatform.current();
        if (platform != null) platform.getBLEManager().closeConnection(session.bleConnId);
        connectionId = 0;
      }
      stage("Cleanup");
      listener().onCommissioningComplete(deviceId, 0L);
    }

    /** Gives the device the network credentials it supports, waiting for them if none came yet. */
    private boolean joinNetwork(Device device) throws InterruptedException {
      String setup = device.thread ? "ThreadNetworkSetup" : "WiFiNetworkSetup";
      if (!await(() -> credentials != null)) {
        fail(setup, aborted ? 0 : TIMEOUT);
        return false;
      }
      NetworkCredentials c = credentials;
      boolean wifi = c.getWiFiCredentials() != null && device.wifi && c.getWiFiCredentials().getSsid() != null;
      boolean thread = c.getThreadCredentials() != null && device.thread && !isEmpty(c.getThreadCredentials().getOperationalDataset());
      if (!wifi && !thread) {
        fail(setup, INVALID_ARGUMENT);
        return false;
      }
      String kind = wifi ? "WiFi" : "Thread";
      if (!stage(kind + "NetworkSetup") || !stage(kind + "NetworkEnable")) return false;
      device.network = c;
      device.onNetwork = true;
      return true;
    }
  }

  // ---- Operational sessions (CASE) ----

  public void getConnectedDevicePointer(long nodeId, GetConnectedDeviceCallbackJni.GetConnectedDeviceCallback callback) {
    SimulatedDevices.post(() -> {
      Device device = SimulatedDevices.Device.find(params.getFabricId(), nodeId);
      if (device == null || !device.onNetwork) {
        callback.onConnectionFailure(nodeId, new ChipDeviceControllerException(TIMEOUT, "node " + Long.toHexString(nodeId) + " not reachable"));
      } else {
        callback.onDeviceConnected(SimulatedDevices.open(device, this, false, 0));
      }
    });
  }

  public void releaseConnectedDevicePointer(long devicePtr) {
    SimulatedDevices.remove(devicePtr);
  }

  public void readPath(ReportCallback callback, long devicePtr, List<ChipAttributePath> attributePaths,
      List<ChipEventPath> eventPaths, boolean isFabricFiltered, int imTimeoutMs) {
    // Event paths and imTimeoutMs are ignored; only the attribute paths are reported.
    SimulatedDevices.post(() -> {
      try {
        NodeState state = SimulatedDevices.session(devicePtr).report(attributePaths, isFabricFiltered, callback);
        if (!state.getEndpointStates().isEmpty()) callback.onReport(state);
      } catch (Exception e) {
        callback.onError(null, null, e);
      }
      callback.onDone();
    });
  }

  public void subscribeToPath(SubscriptionEstablishedCallback established, ResubscriptionAttemptCallback resubscription,
      ReportCallback callback, long devicePtr, List<ChipAttributePath> attributePaths, List<ChipEventPath> eventPaths,
      int minInterval, int maxInterval, boolean keepSubscriptions, boolean isFabricFiltered, int imTimeoutMs) {
    // minInterval, maxInterval and imTimeoutMs are ignored: reports follow the simulated device's
    // changes, not intervals negotiated with a node.
    Session session;
    try {
      session = SimulatedDevices.session(devicePtr);
    } catch (ChipDeviceControllerException e) {
      SimulatedDevices.post(() -> {
        callback.onError(null, null, e);
        callback.onDone();
      });
      return;
    }
    // A subscription keeps its own session, beyond the caller's device pointer.
    SimulatedDevices.post(() -> {
      try {
        NodeState state = session.report(attributePaths, isFabricFiltered, callback);
        if (!state.getEndpointStates().isEmpty()) callback.onReport(state);
        SimulatedDevices.subscribe(new SimulatedDevices.Subscription(session, attributePaths, callback, isFabricFiltered),
            keepSubscriptions);
        established.onSubscriptionEstablished(nextSubscriptionId.getAndIncrement());
      } catch (Exception e) {
        callback.onError(null, null, e);
        callback.onDone();
      }
    });
  }

  /** The controller's own fabric table holds its one fabric, at the first index. */
  public int getFabricIndex() {
    // Always 1 here; the real controller reports the fabric index its native stack assigned.
    return 1;
  }

  /** Ends this controller's subscriptions on the node of its fabric. */
  public void shutdownSubscriptions(int fabricIndex, long peerNodeId) {
    Device device = SimulatedDevices.Device.find(params.getFabricId(), peerNodeId);
    if (fabricIndex == getFabricIndex() && device != null) SimulatedDevices.unsubscribe(device, this);
  }

  public void write(WriteAttributesCallback callback, long devicePtr, List<AttributeWriteRequest> attributeList,
      int timedRequestTimeoutMs, int imTimeoutMs) {
    SimulatedDevices.post(() -> {
      // Each write goes straight to the simulated session in order; timedRequestTimeoutMs and
      // imTimeoutMs are ignored.
      for (AttributeWriteRequest request : attributeList) {
        try {
          SimulatedDevices.session(devicePtr).write(request.getPath(), SimulatedDevices.parseValue(request.getJson()),
              request.getDataVersion());
          callback.onResponse(request.getPath(), new Status(0));
        } catch (Exception e) {
          callback.onError(request.getPath(), e);
        }
      }
      callback.onDone();
    });
  }

  public void invoke(InvokeCallback callback, long devicePtr, InvokeElement invokeElement, int timedRequestTimeoutMs,
      int imTimeoutMs) {
    SimulatedDevices.post(() -> {
      try {
        if (invokeElement.getGroupId() != null) {
          throw new ChipDeviceControllerException(INVALID_ARGUMENT, "no group " + invokeElement.getGroupId());
        }
        String json = invokeElement.getJsonString();
        Object fields = json == null || json.trim().isEmpty() ? null : new JSONTokener(json).nextValue();
        SimulatedDevices.session(devicePtr).device.invoke(invokeElement.getEndpointId(), invokeElement.getClusterId(),
            invokeElement.getCommandId(), fields instanceof JSONObject ? (JSONObject) fields : null);
        // Answers with a null element and status 0, so no command response fields reach the
        // caller, unlike a real invoke.
        callback.onResponse(null, 0);
      } catch (Exception e) {
        callback.onError(e);
      }
      callback.onDone();
    });
  }

  /** Opens the device's commissioning window with a new passcode and discriminator for its duration. */
  public void openPairingWindowWithPINCallback(long devicePtr, int duration, long iteration, int discriminator,
      Long setupPinCode, OpenCommissioningCallback callback) {
    SimulatedDevices.post(() -> {
      Session session;
      String manualCode;
      try {
        session = SimulatedDevices.session(devicePtr);
        manualCode = new OnboardingPayloadParser().manualPairingCode(discriminator, setupPinCode);
      } catch (Exception e) {
        callback.onError(INVALID_ARGUMENT, 0);
        return;
      }
      long[] fabric = session.device.fabric(params.getFabricId());
      long nodeId = fabric == null ? 0 : fabric[1];
      if (fabric == null || session.pase || discriminator < 0 || discriminator > 0xFFF || duration <= 0) {
        callback.onError(fabric == null || session.pase ? INCORRECT_STATE : INVALID_ARGUMENT, nodeId);
        return;
      }
      Device device = session.device;
      // The iteration count is ignored and the passcode is stored as given; the real controller
      // derives a PAKE verifier from it.
      device.discriminator = discriminator;
      device.passcode = setupPinCode;
      device.windowOpen = true;
      new java.util.Timer(true).schedule(new java.util.TimerTask() {
        @Override
        public void run() {
          if (device.passcode == setupPinCode) device.windowOpen = false;
        }
      }, duration * 1000L);
      callback.onSuccess(nodeId, manualCode, null);
    });
  }

  // ---- helpers ----

  private CompletionListener listener() {
    CompletionListener l = completionListener;
    return l != null ? l : new CompletionListener() {};
  }

  private static boolean isEmpty(byte[] bytes) {
    return bytes == null || bytes.length == 0;
  }

  /** The Matter node id in an operational certificate's subject (0 when there is none). */
  private static long nodeIdOf(byte[] certificate) {
    try {
      X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new java.io.ByteArrayInputStream(certificate));
      String name = cert.getSubjectX500Principal().getName();
      int at = name.indexOf("1.3.6.1.4.1.37244.1.1=#");
      if (at < 0) return 0;
      String hex = name.substring(at + 23).split(",")[0];
      StringBuilder text = new StringBuilder();
      for (int i = 4; i + 1 < hex.length(); i += 2) text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
      return Long.parseUnsignedLong(text.toString(), 16);
    } catch (Exception e) {
      return 0;
    }
  }

  /** The device's answer to a CSR request: a PKCS#10 request for a fresh P-256 key, in NOCSR elements. */
  private static CSRInfo csrInfo(Device device) throws Exception {
    // The CSR and its elements are built locally with a fresh key on every call, and the elements
    // are signed with that same key, whereas a real device signs them with its attestation key.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(256);
    KeyPair key = generator.generateKeyPair();
    byte[] info = der(0x30, new byte[] {2, 1, 0}, der(0x30, der(0x31, der(0x30, der(0x06, new byte[] {0x55, 4, 10}),
        der(0x0C, "CSR".getBytes())))), key.getPublic().getEncoded(), new byte[] {(byte) 0xA0, 0});
    byte[] csr = der(0x30, info, der(0x30, der(0x06, new byte[] {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 4, 3, 2})),
        der(0x03, new byte[] {0}, sign(key, info)));
    byte[] nonce = new byte[32];
    new SecureRandom().nextBytes(nonce);
    byte[] elements = new TlvWriter().startStructure(AnonymousTag.INSTANCE).put(new ContextSpecificTag(1), csr)
        .put(new ContextSpecificTag(2), nonce).endStructure().getEncoded();
    return new CSRInfo(nonce, elements, sign(key, elements), csr);
  }

  private static byte[] sign(KeyPair key, byte[] data) throws Exception {
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(key.getPrivate());
    signature.update(data);
    return signature.sign();
  }

  private static byte[] der(int tag, byte[]... parts) {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    for (byte[] p : parts) content.write(p, 0, p.length);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    int n = content.size();
    if (n >= 0x100) {
      out.write(0x82);
      out.write(n >> 8);
    } else if (n >= 0x80) {
      out.write(0x81);
    }
    out.write(n & 0xFF);
    out.write(content.toByteArray(), 0, n);
    return out.toByteArray();
  }

  public interface NOCChainIssuer {
    void onNOCChainGenerationNeeded(CSRInfo csrInfo, AttestationInfo attestationInfo);
  }

  /** Every callback has a default; the controller calls the long-coded forms, which pass on to the int-coded ones. */
  public interface CompletionListener {
    default void onConnectDeviceComplete() {}

    default void onStatusUpdate(int status) {}

    default void onPairingComplete(long errorCode) {
      onPairingComplete((int) errorCode);
    }

    default void onPairingComplete(int errorCode) {}

    default void onPairingDeleted(long errorCode) {
      onPairingDeleted((int) errorCode);
    }

    default void onPairingDeleted(int errorCode) {}

    default void onNotifyChipConnectionClosed() {}

    default void onCommissioningComplete(long nodeId, long errorCode) {
      onCommissioningComplete(nodeId, (int) errorCode);
    }

    default void onCommissioningComplete(long nodeId, int errorCode) {}

    default void onCommissioningStatusUpdate(long nodeId, String stage, long errorCode) {
      onCommissioningStatusUpdate(nodeId, stage, (int) errorCode);
    }

    default void onCommissioningStatusUpdate(long nodeId, String stage, int errorCode) {}

    default void onCommissioningStageStart(long nodeId, String stage) {}

    default void onReadCommissioningInfo(int vendorId, int productId, int wifiEndpointId, int threadEndpointId) {}

    default void onCloseBleComplete() {}

    default void onError(Throwable error) {}

    default void onOpCSRGenerationComplete(byte[] csr) {}

    default void onICDRegistrationInfoRequired() {}

    default void onICDRegistrationComplete(long errorCode, ICDDeviceInfo icdDeviceInfo) {}
  }
}
