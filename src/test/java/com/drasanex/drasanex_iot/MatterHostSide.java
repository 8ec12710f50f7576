/*
 * Stands in for the phone's side of the Matter jobs. installAndroidKeyStore registers a JCA
 * provider named AndroidKeyStore whose key store holds nothing and whose EC generator hands out
 * Conscrypt secp256r1 keys. advertiseBle makes a shadow BLE device whose connect, discovery and
 * MTU callbacks run on the shared RADIO thread and puts its advertisement in the LE scanner's
 * results. advertiseMdns starts a polling thread that answers each NSD browse listener and resolve
 * callback once until it is interrupted. resource loads test bytes from /matter/.
 */
package com.drasanex.drasanex_iot;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.RuntimeEnvironment;

/** The host's part of the Matter jobs: the phone's key store, and a BLE advertisement and an mDNS service on the air. */
public final class MatterHostSide {
    /**
     * The 16-bit service 0xFFF6 written out on the Bluetooth base UUID; GATT discovery offers a
     * primary service with this UUID.
     */
    static final UUID CHIP_SERVICE = UUID.fromString("0000FFF6-0000-1000-8000-00805F9B34FB");
    /**
     * A single daemon thread is shared by every advertised device, so their GATT callbacks run in
     * submission order, off the main looper, and never keep the JVM alive.
     */
    static final ExecutorService RADIO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ble-radio");
        t.setDaemon(true);
        return t;
    });

    private MatterHostSide() {
    }

    /** Android's key store (Robolectric has none): an empty store whose EC generator makes P-256 keys. */
    public static void installAndroidKeyStore() {
        // Checking the name first lets repeated calls register the provider only once per JVM.
        if (Security.getProvider("AndroidKeyStore") == null) {
            // An anonymous subclass is needed because Provider's constructors are protected.
            Provider provider = new Provider("AndroidKeyStore", "1.0", "Android key store of the test host") {
            };
            // JCA builds these classes by reflection from their names, so both stay public static
            // with no-argument constructors.
            provider.put("KeyStore.AndroidKeyStore", EmptyKeyStore.class.getName());
            provider.put("KeyPairGenerator.EC", P256Generator.class.getName());
            // The provider is added at the lowest priority and is reached only when the
            // AndroidKeyStore name is requested.
            Security.addProvider(provider);
        }
    }

    /** A Matter device's BLE advertisement (service data 0xFFF6) from address; connecting to it succeeds. */
    public static void advertiseBle(String address, int discriminator, int vendorId, int productId) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The interceptor runs when the app connects to this device; the app's callback is read
        // before the wrapper replaces it.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            // The radio answers on its own thread, as a phone's does.
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            // Only these three events are forwarded to the app; any other callback goes to the
            // wrapper's empty defaults.
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    RADIO.execute(() -> app.onConnectionStateChange(g, status, state));
                }
                @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                    RADIO.execute(() -> app.onServicesDiscovered(g, status));
                }
                @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                    RADIO.execute(() -> app.onMtuChanged(g, mtu, status));
                }
            });
            // Service discovery then finds the CHIP service on this connection.
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(CHIP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
            gatt.connect();
        });
        // Discriminator, vendor and product IDs are each written low byte first, so a vendorId of
        // 0xFFF1 becomes F1, FF.
        byte[] adv = {2, 1, 6, 11, 0x16, (byte) 0xF6, (byte) 0xFF, 0, (byte) discriminator, (byte) (discriminator >> 8),
            (byte) vendorId, (byte) (vendorId >> 8), (byte) productId, (byte) (productId >> 8), 0};
        // parseFromBytes is not in the public SDK, so it is reached by reflection.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) adv);
        // The scan result reports an RSSI of -50 and a timestamp of 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0));
    }

    /** Answers NSD browses for type with the instance, and resolves of it with address, port and TXT, until stopped. */
    public static Thread advertiseMdns(String instance, String type, String address, int port, Map<String, String> txt) {
        Thread responder = new Thread(() -> {
            NsdManager nsd = (NsdManager) RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE);
            // Listeners and callbacks are remembered by identity, so each is answered once even
            // though the loop polls every 20 ms.
            Set<Object> answered = new HashSet<>();
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    NsdServiceInfo found = new NsdServiceInfo();
                    found.setServiceName(instance);
                    found.setServiceType(type);
                    // Both the bare type and the type with a trailing dot are checked, so a
                    // registration in either form gets answered.
                    for (String t : new String[] {type, type + "."}) {
                        List<NsdManager.DiscoveryListener> browsing = shadowOf(nsd).getDiscoveryListeners(t);
                        // The shadow yields null when nothing is registered for that type.
                        for (NsdManager.DiscoveryListener l : browsing == null ? List.<NsdManager.DiscoveryListener>of() : browsing) {
                            if (answered.add(l)) l.onServiceFound(found);
                        }
                        NsdServiceInfo key = new NsdServiceInfo();
                        key.setServiceName(instance);
                        key.setServiceType(t);
                        // Resolves are looked up by instance name and by the type form being
                        // checked, but the answer always carries the type as given.
                        List<NsdManager.ServiceInfoCallback> resolving = shadowOf(nsd).getServiceInfoCallbacks(key);
                        for (NsdManager.ServiceInfoCallback c : resolving == null ? List.<NsdManager.ServiceInfoCallback>of() : resolving) {
                            if (!answered.add(c)) continue;
                            NsdServiceInfo resolved = new NsdServiceInfo();
                            resolved.setServiceName(instance);
                            resolved.setServiceType(type);
                            resolved.setPort(port);
                            // With a literal IP address, getByName does no DNS lookup; a host name
                            // would need one to resolve.
                            resolved.setHostAddresses(Collections.singletonList(InetAddress.getByName(address)));
                            txt.forEach(resolved::setAttribute);
                            c.onServiceUpdated(resolved);
                        }
                    }
                    // An interrupt during this sleep ends the loop through the
                    // InterruptedException catch.
                    Thread.sleep(20);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                // Any other failure, such as an address that does not resolve, ends the thread
                // with an unchecked exception.
                throw new IllegalStateException(e);
            }
        }, "mdns-air");
        responder.setDaemon(true);
        responder.start();
        // The caller stops the responder by interrupting this thread.
        return responder;
    }

    /** A test resource's bytes. */
    public static byte[] resource(String name) throws Exception {
        // A missing resource gives a null stream, and readAllBytes then throws
        // NullPointerException.
        try (InputStream in = MatterHostSide.class.getResourceAsStream("/matter/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Every lookup answers null, false or zero, and every write is dropped, so the app never finds
     * a stored key and has to generate one.
     */
    public static final class EmptyKeyStore extends KeyStoreSpi {
        @Override public java.security.Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, java.security.Key key, char[] password, Certificate[] chain) { }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
        @Override public void engineDeleteEntry(String alias) { }
        @Override public Enumeration<String> engineAliases() { return Collections.emptyEnumeration(); }
        @Override public boolean engineContainsAlias(String alias) { return false; }
        @Override public int engineSize() { return 0; }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(java.io.OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /**
     * Both initialize methods ignore their arguments, so the key size or curve a caller asks for
     * has no effect.
     */
    public static final class P256Generator extends KeyPairGeneratorSpi {
        @Override public void initialize(int keysize, SecureRandom random) { }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // The Conscrypt provider must be registered, or this throws and the failure
                // surfaces as IllegalStateException.
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "Conscrypt");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                return generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
