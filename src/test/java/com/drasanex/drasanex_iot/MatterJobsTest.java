/*
 * Drives the app's Matter channels end to end under Robolectric: each test starts the app through
 * FlutterHost, sends method calls on the SDK, plugin and cluster channels, and checks the replies,
 * events and Dart-bound calls that FlutterHost records. Simulated devices come from the settings
 * file and are made visible by MatterHostSide's BLE and mDNS advertisements. The static helpers
 * are meant to run in order: init creates a controller, answerDart sets Dart's answers for NOC and
 * credential requests, and commissionOverIp then commissions a node; MatterRulesTest reuses init
 * and THREAD_OD. Each test stores its host in the shared field so the after-hook can wait out a
 * commissioning session and close it.
 */
package com.drasanex.drasanex_iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import chip.devicecontroller.SimulatedDevices;

import com.drasanex.matter_sdk.matter.commissioning.session.CommissioningSessionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** One test per Matter job (JOBS.md 25-33), each through MainActivity's start and the channels, against stubs/devices.json. */
@RunWith(RobolectricTestRunner.class)
public class MatterJobsTest {
    /**
     * Channel for the SDK-level queries: platform version, required version, support and
     * setup-code parsing. MTP carries the controller, discovery, commissioning and device calls.
     */
    static final String SDK = "drasanex_iot_matter_sdk";
    static final String MTP = "drasanex/matterSDKPlugin";
    /** The first simulated device's codes: discriminator 3840, passcode 20202021, vendor 65521, product 32769, BLE. */
    static final String QR = "MT:-24J042C00KA0648G00";
    /**
     * Manual pairing code for the same device. setupCodes reads passcode 20202021 back from it,
     * and with its last digit changed it no longer parses.
     */
    static final String MANUAL = "34970112332";
    /**
     * Hex Thread operational dataset that answerDart hands to provideThreadOd. MatterRulesTest
     * shows that only its first two bytes, "0e08", are refused with INVALID_OD, while this full
     * string lets the Thread commissioning succeed.
     */
    static final String THREAD_OD = "0e080000000000010000000300000f0102123402081111111122222222"
            + "0708fd00000000000000051000112233445566778899aabbccddeeff0304486f6d65";
    /**
     * Host of the running test, or null if a test failed before starting one; closeApp checks for
     * null before waiting or closing.
     */
    FlutterHost host;

    /**
     * Runs before every test, so each FlutterHost.start sees the devices described by the same
     * settings file.
     */
    @Before
    public void freshDevices() {
        SimulatedDevices.setSettingsFile("stubs/devices.json");
    }

    @After
    public void closeApp() {
        // A commissioning session ends with its cleanup on the main looper: let it finish before the looper goes.
        for (int i = 0; host != null && i < 200 && CommissioningSessionManager.INSTANCE.getCurrentSession() != null; i++) {
            // Waiting on a fresh Reply that nothing answers only spends up to 50 ms. The loop
            // therefore gives a session at most 200 × 50 ms = 10 s to clear, and the host is
            // closed after that in any case.
            host.await(new FlutterHost.Reply(), 50);
        }
        if (host != null) {
            host.close();
        }
    }

    /**
     * Checks version reporting and the API-level gate: the runner's level 35 passes the required
     * 26, while SDK_INT forced to 25 makes isMatterSupported false and makes parseSetupCode fail
     * with UNSUPPORTED_VERSION.
     */
    @Test
    public void platformVersionAndSupport() {
        host = FlutterHost.start();
        assertEquals("Android " + Build.VERSION.RELEASE, host.call(SDK, "getPlatformVersion", null).value);
        Map<?, ?> required = (Map<?, ?>) host.call(SDK, "getMatterRequiredVersion", null).value;
        assertEquals(26, required.get("requiredApiLevel"));
        assertEquals(35, required.get("currentApiLevel"));
        // The cluster channel answers the same support question, here true at level 35.
        assertEquals(true, host.call("drasanex/matter_clusters", "isMatterSupported", null).value);
        // SDK_INT is a static final field, so it is set by reflection. The finally block puts 35
        // back even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertEquals(false, host.call(SDK, "isMatterSupported", null).value);
            assertEquals("UNSUPPORTED_VERSION", host.call(SDK, "parseSetupCode", Map.of("setupCode", MANUAL)).code);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void setupCodes() {
        host = FlutterHost.start();
        // Parsed numbers come back as Long, so each expected value carries an L. An Integer 3840
        // would not equal the Long held in the map.
        Map<?, ?> qr = (Map<?, ?>) host.call(MTP, "parseQRCodePayload", Map.of("payload", QR)).value;
        assertEquals(3840L, qr.get("discriminator"));
        assertEquals(20202021L, qr.get("setupPinCode"));
        assertEquals(32769L, qr.get("productId"));
        assertEquals(false, qr.get("hasShortDiscriminator"));
        Map<?, ?> manual = (Map<?, ?>) host.call(MTP, "parseManualCode", Map.of("manualCode", MANUAL)).value;
        assertEquals(20202021L, manual.get("setupPinCode"));
        // A manual code carries only a short discriminator, so hasShortDiscriminator is true here,
        // while the QR payload above gives false.
        assertEquals(true, manual.get("hasShortDiscriminator"));
        assertEquals(true, ((Map<?, ?>) host.call(SDK, "parseSetupCode", Map.of("setupCode", MANUAL)).value).get("hasShortDiscriminator"));
        // 34970112331 differs from MANUAL only in its last digit. For it, parseManualCode answers
        // success with a null value, while parseSetupCode answers with an error, so callers face
        // both shapes. "success null" is the Reply's kind and value as text.
        assertEquals("success null", host.call(MTP, "parseManualCode", Map.of("manualCode", "34970112331")).toString());
        assertEquals("error", host.call(MTP, "parseSetupCode", Map.of("setupCode", "34970112331")).kind);
        // A QR code with a character outside base-38 is refused.
        assertEquals("error", host.call(MTP, "parseQRCodePayload", Map.of("payload", "MT:-24J042C00KA0648G0a")).kind);
    }

    /**
     * Covers one controller's life: init, its public key, log forwarding to Dart, vendor filtering
     * of discovery, then release. After the release, shutdownCommissioning answers with an error.
     */
    @Test
    public void controller() throws Exception {
        host = FlutterHost.start();
        assertEquals("success", init(host).kind);
        byte[] key = (byte[]) host.call(MTP, "getControllerNodePublicKey", null).value;
        // 65 bytes starting with 0x04 is the uncompressed form of an elliptic-curve public point:
        // one marker byte and two 32-byte coordinates.
        assertEquals(65, key.length);
        assertEquals(4, key[0]);
        host.call(MTP, "setLogEnabled", Map.of("enabled", true));
        // received holds, as text, every message the host saw. A log forwarded to Dart therefore
        // shows up as a call of onLogReceived on the plugin's log channel.
        assertTrue(host.received.stream().anyMatch(r -> r.startsWith("call drasanex/matterSDKPlugin/log onLogReceived")));
        host.call(MTP, "setLogEnabled", Map.of("enabled", false));
        // With logging off, configureVendorFiltering must add no message at all. Comparing the
        // sizes before and after proves that no log was forwarded.
        int logs = host.received.size();
        assertEquals("success null", host.call(MTP, "configureVendorFiltering", Map.of("enable", true, "vendorId", 4937)).toString());
        assertEquals(logs, host.received.size());
        // The light (vendor 65521) is not found while the filter is for another vendor, and is for its own.
        MatterHostSide.advertiseBle("00:11:22:33:44:55", 3840, 65521, 32769);
        Map<String, Object> ble = Map.of("sessionId", 1, "discriminator", 3840, "isShortDiscriminator", false, "discoveryFlags", 1);
        // Vendor 4937 does not match the advertised 65521, so after 3 s the discovery is still
        // pending. It is stopped before the next discovery starts with the matching vendor.
        assertEquals("pending", host.await(host.call(MTP, "startDiscoverCommissionableNodes", ble), 3000).kind);
        host.call(MTP, "stopDiscoverCommissionableNodes", null);
        host.call(MTP, "configureVendorFiltering", Map.of("enable", true, "vendorId", 65521));
        FlutterHost.Reply found = host.await(host.call(MTP, "startDiscoverCommissionableNodes", ble), 3000);
        assertEquals(32769L, ((Map<?, ?>) found.value).get("productId"));
        host.call(MTP, "configureVendorFiltering", Map.of("enable", false));
        host.call(MTP, "setLogEnabled", Map.of("enabled", true));
        assertEquals("success", host.call(MTP, "releaseController", null).kind);
        assertEquals("error", host.call(MTP, "shutdownCommissioning", null).kind);
    }

    @Test
    public void commissioningOverBle() throws Exception {
        host = FlutterHost.start();
        init(host);
        answerDart(host);
        // Listening on the commissioning event channel makes its events land in host.events, which
        // the completion check below reads.
        host.messenger.listenFromDart(MTP + "/commissioning", null);
        MatterHostSide.advertiseBle("00:11:22:33:44:55", 3840, 65521, 32769);
        FlutterHost.Reply reply = host.call(MTP, "pairAndCommissionDevice",
                Map.of("deviceId", 1, "discriminator", 3840, "setupPinCode", 20202021, "hasShortDiscriminator", false));
        // BLE commissioning gets up to 30 s. await fills the same reply object, which is read once
        // await returns, whether it finished or timed out.
        host.await(reply, 30000);
        assertEquals("success", reply.kind);
        assertTrue(host.events.stream().anyMatch(e -> "onCommissioningComplete".equals(((Map<?, ?>) e).get("state"))));
        // Node 1, the deviceId just commissioned, answers the online check with true.
        assertEquals(true, host.await(host.call(MTP, "checkDeviceOnlineStatus", Map.of("deviceId", 1)), 5000).value);
    }

    @Test
    public void commissionWithCodeOverThread() throws Exception {
        host = FlutterHost.start();
        init(host);
        answerDart(host);
        // With this QR payload, the commissioning asks Dart for Thread credentials. The check
        // below finds the request with type thread, which answerDart answers with THREAD_OD.
        FlutterHost.Reply reply = host.call(MTP, "commissionWithCode", Map.of("deviceId", 2, "discriminator", 2976,
                "setupPinCode", 34567890, "setupCode", "MT:06PS042C00CMVH7SR00"));
        host.await(reply, 30000);
        assertEquals("success", reply.kind);
        // calls holds the recorded method calls; argument reads one named argument from a call.
        assertTrue(host.calls.stream().anyMatch(c -> "thread".equals(c.argument("type"))));
    }

    /** A code whose passcode the device refuses ends in the error the listener builds, passed on unchanged. */
    @Test
    public void commissionWithSetupCodeWrongPasscode() throws Exception {
        host = FlutterHost.start();
        init(host);
        answerDart(host);
        MatterHostSide.advertiseBle("00:11:22:33:44:55", 3840, 65521, 32769);
        FlutterHost.Reply reply = host.call(MTP, "commissionMatterDeviceWithSetupCode",
                Map.of("setupCode", "34970212338", "nodeId", 7));
        host.await(reply, 30000);
        assertEquals("error", reply.kind);
        // Any number is allowed in the code's second part, while the rest must stay as the
        // listener built it. The message carries failing step 103 as JSON. On failure, the code or
        // message itself is shown.
        assertTrue(reply.code, reply.code.matches("2-\\d+-22-r-56"));
        assertTrue(reply.message, reply.message.contains("\"errorStep\":\"103\""));
        // After this failed commissioning, shutdownCommissioning answers success with null, unlike
        // after releaseController in controller().
        assertEquals("success null", host.call(MTP, "shutdownCommissioning", null).toString());
    }

    /** A NOC chain Dart cannot issue fails the commissioning at once, with the controller's code. */
    @Test
    public void commissioningWithoutNocChain() throws Exception {
        host = FlutterHost.start();
        init(host);
        answerDart(host);
        // put replaces the chain set by answerDart, so Dart now answers generateDeviceNOC with
        // null.
        host.answers.put("generateDeviceNOC", call -> null);
        MatterHostSide.advertiseBle("00:11:22:33:44:55", 3840, 65521, 32769);
        FlutterHost.Reply reply = host.call(MTP, "pairAndCommissionDevice",
                Map.of("deviceId", 1, "discriminator", 3840, "setupPinCode", 20202021));
        // The failure must arrive within 15 s, half the time the successful commissionings get,
        // and must name step 102.
        assertEquals("error", host.await(reply, 15000).kind);
        assertTrue(reply.message, reply.message.contains("\"errorStep\":\"102\""));
    }

    /**
     * No controller is initialised here, so discovery alone has to answer. discoveryFlags 1 finds
     * the BLE advertisement and 2 the mDNS one; leaving the flags out also finds the mDNS device.
     */
    @Test
    public void discovery() throws Exception {
        host = FlutterHost.start();
        MatterHostSide.advertiseBle("00:11:22:33:44:66", 2976, 65521, 32770);
        FlutterHost.Reply ble = host.call(MTP, "startDiscoverCommissionableNodes",
                Map.of("sessionId", 1, "discriminator", 2976, "isShortDiscriminator", false, "discoveryFlags", 1));
        host.await(ble, 20000);
        assertEquals(32770L, ((Map<?, ?>) ble.value).get("productId"));
        // The TXT entries give discriminator 1234 and the vendor+product pair. The discovery
        // without flags below reports product 32771 from that pair.
        Thread air = MatterHostSide.advertiseMdns("3CB5A1F0E2D4C6B8", "_matterc._udp", "127.0.0.3", 5540,
                Map.of("D", "1234", "VP", "65521+32771"));
        try {
            FlutterHost.Reply mdns = host.call(MTP, "startDiscoverCommissionableNodes",
                    Map.of("sessionId", 2, "discriminator", 1234, "isShortDiscriminator", false, "discoveryFlags", 2));
            host.await(mdns, 20000);
            assertEquals("127.0.0.3", ((Map<?, ?>) mdns.value).get("ipAddress"));
            FlutterHost.Reply both = host.call(MTP, "startDiscoverCommissionableNodes",
                    Map.of("sessionId", 3, "discriminator", 1234, "isShortDiscriminator", false));
            host.await(both, 25000);
            assertEquals(32771L, ((Map<?, ?>) both.value).get("productId"));
        } finally {
            // The advertiser runs on its own thread. Interrupting it in finally stops it even when
            // an assertion fails.
            air.interrupt();
        }
        assertEquals("success", host.call(MTP, "stopDiscoverCommissionableNodes", null).kind);
        // A BLE scan stopped under a discovery ends that discovery with an error.
        FlutterHost.Reply stopped = host.call(MTP, "startDiscoverCommissionableNodes",
                Map.of("sessionId", 4, "discriminator", 100, "isShortDiscriminator", false, "discoveryFlags", 1));
        // Nothing advertises discriminator 100, so after 500 ms the discovery is still waiting
        // when the BLE scan is stopped under it.
        host.await(stopped, 500);
        assertEquals("success", host.call(MTP, "stopBleScan", null).kind);
        assertEquals("error", host.await(stopped, 3000).kind);
    }

    /**
     * Exercises reads, a write and a command on one attribute of node 3, then an unknown node and
     * a commissioning window.
     */
    @Test
    public void deviceOperations() throws Exception {
        host = FlutterHost.start();
        commissionOverIp(host, 3);
        Map<String, Object> attribute = Map.of("deviceId", 3, "endpointId", 1, "formattedClusterId", 768,
                "formattedAttributeId", 7, "filterByFabric", false);
        // Values come back keyed as "attributeId:TYPE": here attribute 7 holds an unsigned 250
        // from the simulated device.
        assertEquals(Map.of("7:UINT", 250), host.await(host.call(MTP, "readAttribute", attribute), 5000).value);
        Map<String, Object> write = new HashMap<>(attribute);
        // The value to write goes as a JSON string, so 300 is sent as the text "300".
        write.put("jsonWriteValue", "300");
        assertEquals("success", host.await(host.call(MTP, "writeAttribute", write), 5000).kind);
        assertEquals(Map.of("7:UINT", 300), host.await(host.call(MTP, "readAttribute", attribute), 5000).value);

        // Command 10 with field 0 set to 370 leaves the attribute at 370, as the read after it
        // shows. Field keys use the same "id:TYPE" form.
        FlutterHost.Reply invoke = host.call(MTP, "invokeCommand", Map.of("deviceId", 3, "endpointId", 1,
                "formattedClusterId", 768, "formattedCommandId", 10, "jsonString", "{\"0:UINT\": 370, \"1:UINT\": 0}"));
        assertEquals("success", host.await(invoke, 5000).kind);
        assertEquals(Map.of("7:UINT", 370), host.await(host.call(MTP, "readAttribute", attribute), 5000).value);
        // Node 99 was never commissioned, so the online check answers false rather than an error.
        assertEquals(false, host.await(host.call(MTP, "checkDeviceOnlineStatus", Map.of("deviceId", 99)), 5000).value);
        String code = (String) host.await(host.call(MTP, "openCommissioningWindow",
                Map.of("deviceId", 3, "discriminator", 1000, "timeout", 180)), 5000).value;
        // The window's manual code keeps only the top 4 bits of the 12-bit discriminator. 1000 is
        // 0x3E8; its top bits 0x3 come back as 0x300, which is 768.
        assertEquals(768L, ((Map<?, ?>) host.call(MTP, "parseManualCode", Map.of("manualCode", code)).value).get("discriminator"));
    }

    @Test
    public void subscriptions() throws Exception {
        host = FlutterHost.start();
        commissionOverIp(host, 3);
        // The command below goes to endpoint 1 and cluster 6, matching the first two parts of the
        // path "1.6.0". The report checked for carries attribute key 0.
        host.await(host.call(MTP, "subscribeToAttributes", Map.of("deviceId", 3, "attributePaths", List.of("1.6.0"),
                "minInterval", 0, "maxInterval", 10)), 5000);
        host.await(host.call(MTP, "invokeCommand", Map.of("deviceId", 3, "endpointId", 1,
                "formattedClusterId", 6, "formattedCommandId", 2, "jsonString", "{}")), 5000);
        // Awaiting an empty Reply is a pause of up to 500 ms, giving the report time to arrive.
        host.await(new FlutterHost.Reply(), 500);
        // A report reaches Dart as a call of attributes whose value maps "0:BOOL" to true. If no
        // such call came, received is printed.
        assertTrue(host.received.toString(), host.calls.stream().anyMatch(c -> "attributes".equals(c.method)
                && Map.of("0:BOOL", true).equals(c.argument("value"))));
        assertEquals("success null", host.await(host.call(MTP, "shutdownSubscriptions", Map.of("deviceId", 3)), 5000).toString());
        // Reports are counted after the shutdown, so the second command must add none.
        long reports = host.calls.stream().filter(c -> "attributes".equals(c.method)).count();
        host.await(host.call(MTP, "invokeCommand", Map.of("deviceId", 3, "endpointId", 1,
                "formattedClusterId", 6, "formattedCommandId", 0, "jsonString", "{}")), 5000);
        host.await(new FlutterHost.Reply(), 500);
        assertEquals(host.received.toString(), reports, host.calls.stream().filter(c -> "attributes".equals(c.method)).count());
    }

    /**
     * ACL calls go over the cluster channel with deviceId as a String, unlike the int deviceId on
     * MTP.
     */
    @Test
    public void accessControlAndFabricIndex() throws Exception {
        host = FlutterHost.start();
        commissionOverIp(host, 3);
        String acl = "drasanex/matter_clusters";
        List<?> entries = (List<?>) host.await(host.call(acl, "accessControl.getAclList", Map.of("deviceId", "3")), 5000).value;
        assertEquals(1, entries.size());
        assertEquals(List.of("112233"), ((Map<?, ?>) entries.get(0)).get("subjects"));
        Map<String, Object> viewer = Map.of("privilege", 3, "authMode", 2, "fabricIndex", 1,
                "subjects", List.of("4660"), "targets", List.of(Map.of("endpoint", 1, "cluster", 6)));
        // The whole list is written back, with the old entry first. Reading it again shows the new
        // entry second, with its subject 4660.
        FlutterHost.Reply update = host.call(acl, "accessControl.updateAclList",
                Map.of("deviceId", "3", "aclList", List.of(entries.get(0), viewer)));
        assertEquals("success", host.await(update, 5000).kind);
        entries = (List<?>) host.await(host.call(acl, "accessControl.getAclList", Map.of("deviceId", "3")), 5000).value;
        assertEquals(List.of("4660"), ((Map<?, ?>) entries.get(1)).get("subjects"));
        // The node reports fabric index 1, the same index given in the new entry.
        assertEquals(1, host.await(host.call(acl, "operationalCredentials.readCurrentFabricIndex", Map.of("deviceId", "3")), 5000).value);
    }

    /** The controller with certificates, IPK and fabric id made for the tests (src/test/resources/matter). */
    static FlutterHost.Reply init(FlutterHost host) throws Exception {
        // Runs before initChipDeviceController so the keystore is in place when the controller is
        // created.
        MatterHostSide.installAndroidKeyStore();
        // Certificates are read from the test resources. fabricId goes as the String "2748" and
        // the IPK as 16 bytes.
        Map<String, Object> args = Map.of("rootCert", MatterHostSide.resource("root.der"),
                "intermediateCert", MatterHostSide.resource("ica.der"), "controllerNOC", MatterHostSide.resource("noc.der"),
                "ipk", new byte[16], "vendorId", 65521, "fabricId", "2748");
        // The reply is returned after up to 5 s so tests can check its kind. Tests that ignore it
        // find out through later calls failing.
        return host.await(host.call(MTP, "initChipDeviceController", args), 5000);
    }

    /** Dart's part: issues the device NOC chain, and answers credential requests with Wi-Fi or Thread credentials. */
    static void answerDart(FlutterHost host) throws Exception {
        Map<String, Object> chain = Map.of("rootCertificate", MatterHostSide.resource("root.der"),
                "intermediateCertificate", MatterHostSide.resource("ica.der"),
                "operationalCertificate", MatterHostSide.resource("noc.der"), "ipk", new byte[16]);
        // answers is keyed by Dart method name. put replaces any earlier answer, which
        // commissioningWithoutNocChain uses to swap in null.
        host.answers.put("generateDeviceNOC", call -> chain);
        host.answers.put("onCommissioningCredentialRequest", call -> {
            Map<String, Object> args = new HashMap<>();
            // sessionId and token are copied from the request. MatterRulesTest shows that a wrong
            // or missing token is refused as stale.
            args.put("sessionId", call.argument("sessionId"));
            args.put("token", call.argument("token"));
            if ("thread".equals(call.argument("type"))) {
                args.put("threadOd", THREAD_OD);
                // Called from inside the answer, so the credentials arrive while the request is
                // still open.
                host.call(MTP, "provideThreadOd", args);
            } else {
                args.put("ssid", "Home");
                args.put("password", "secret");
                host.call(MTP, "provideWiFiCred", args);
            }
            // The answer itself is null; the credentials go back through the provide call, not
            // through the return value.
            return null;
        });
    }

    /** Commissions the simulated device already on the network (127.0.0.3) as nodeId. */
    static void commissionOverIp(FlutterHost host, int nodeId) throws Exception {
        init(host);
        answerDart(host);
        // The address and discriminator are the ones the mDNS advertisement in discovery() uses. A
        // reply other than success within 20 s fails the calling test here.
        FlutterHost.Reply reply = host.call(MTP, "pairAndCommissionDevice", Map.of("deviceId", nodeId,
                "discriminator", 1234, "setupPinCode", 11223344, "ipAddress", "127.0.0.3"));
        assertEquals("success", host.await(reply, 20000).kind);
    }
}
