/*
 * Drives the app's pub-plugin channels through FlutterHost: vendor app-to-app OAuth handoffs,
 * account linking, SDK level, runtime permissions, a device OAuth manager and object-storage
 * uploads. Vendor apps are faked by install, which puts a PackageInfo into Robolectric's package
 * manager. Their redirects come back as VIEW intents built by redirect and delivered through
 * controller.newIntent. started pops the activity a plugin launched so its URI can be compared.
 * Uploads go to a local OssServer, with Dart's token answers set in host.answers, and the
 * after-hook stops the server before closing the host.
 */
package com.drasanex.drasanex_iot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.xiaomi.smarthome.security.Security3rdDeviceOauthManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.oss.OssServer;

/** The pub plugins' jobs, each through MainActivity's start and the channels. */
@RunWith(RobolectricTestRunner.class)
public class PubPluginsTest {
    /**
     * Channel names the Dart side uses for each plugin.
     */
    static final String MIDEA = "drasanex_iot_library_midea";
    static final String HAIER = "drasanex_iot_library_haier";
    static final String OSS = "flutter_aliyun_oss";
    static final String PERMISSION = "custom_permission_handler";
    FlutterHost host;
    /**
     * Local object-storage server, set only by the upload tests; closeApp stops it when present.
     */
    OssServer oss;

    @After
    public void closeApp() throws Exception {
        if (oss != null) {
            oss.stop();
        }
        if (host != null) {
            host.close();
        }
    }

    /**
     * The tests change an app's version between calls by installing the same package again.
     */
    static void install(String packageName, long versionCode, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.versionName = versionName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static Intent redirect(String url) {
        // A VIEW intent for the redirect URL, as a browser would send it back into the app.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    Uri started() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next launch.
        // If nothing was started, it fails on null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
    }

    @Test
    public void midea() {
        host = FlutterHost.start();
        install("com.midea.ai.appliances", 450, "4.5.0");
        // Version code 450 gives support level 2. vendorAppVersionsAndRedirects shows that 449
        // gives 1 and no app gives 0.
        assertEquals(2, host.call(MIDEA, "isMideaSupport", null).value);
        FlutterHost.Reply oauth = host.call(MIDEA, "startApp2AppOAuth", Map.of("requestUrl", "midea://oauth?client=1"));
        assertEquals(Uri.parse("midea://oauth?client=1"), started());
        // The launch itself does not answer the OAuth call; it waits until the redirect comes
        // back.
        assertEquals("pending", oauth.kind);
        host.controller.newIntent(redirect("https://www.vendor.example/cb?source=midea&code=7"));
        // The reply is the full redirect URL, query included, for Dart to read the code from.
        assertEquals("https://www.vendor.example/cb?source=midea&code=7", oauth.value);
        // The same redirect again (the browser reopens it) finds no call waiting.
        host.controller.newIntent(redirect("https://www.vendor.example/cb?source=midea&code=7"));
    }

    @Test
    public void haier() {
        host = FlutterHost.start();
        install("com.haier.uhome.uplus", 1, "7.22.0");
        // Version name 7.22.0 gives level 2 here, even though the version code is only 1.
        assertEquals(2, host.call(HAIER, "isHaierSupport", null).value);
        FlutterHost.Reply oauth = host.call(HAIER, "startHaierApp2AppOAuth", Map.of("requestUrl", "uplus://oauth?client=1"));
        assertEquals(Uri.parse("uplus://oauth?client=1"), started());
        host.controller.newIntent(redirect("https://www.drasanex.com/cb?source=haier&code=7"));
        assertEquals("https://www.drasanex.com/cb?source=haier&code=7", oauth.value);
        // A second identical redirect finds no pending call and must not fail.
        host.controller.newIntent(redirect("https://www.drasanex.com/cb?source=haier&code=7"));
    }

    /** Version rules, the redirect a plugin must not take, and a launch that finds no app. */
    @Test
    public void vendorAppVersionsAndRedirects() {
        host = FlutterHost.start();
        assertEquals(0, host.call(MIDEA, "isMideaSupport", null).value);
        assertEquals(0, host.call(HAIER, "isHaierSupport", null).value);
        // MIDEA goes by version code: 449 gives 1 although its name 9.9.9 is high. HAIER goes by
        // version name: code 999 with name 7.3.0 gives 1.
        install("com.midea.ai.appliances", 449, "9.9.9");
        install("com.haier.uhome.uplus", 999, "7.3.0");
        assertEquals(1, host.call(MIDEA, "isMideaSupport", null).value);
        assertEquals(1, host.call(HAIER, "isHaierSupport", null).value);
        // Name parts compare as numbers, so 7.22 is above 7.3 (22 > 3) and gives 2. 10.0.1 also
        // gives 2, with a major part of 10 above 7.
        install("com.haier.uhome.uplus", 1, "7.22");
        assertEquals(2, host.call(HAIER, "isHaierSupport", null).value);
        install("com.haier.uhome.uplus", 1, "10.0.1");
        assertEquals(2, host.call(HAIER, "isHaierSupport", null).value);

        FlutterHost.Reply midea = host.call(MIDEA, "startApp2AppOAuth", Map.of("requestUrl", "midea://oauth"));
        FlutterHost.Reply haier = host.call(HAIER, "startHaierApp2AppOAuth", Map.of("requestUrl", "uplus://oauth"));
        // A redirect with MIDEA's source but the other plugin's host completes neither call, so
        // each plugin needs both its own host and its own source.
        host.controller.newIntent(redirect("https://www.drasanex.com/cb?source=midea&code=1"));
        assertEquals("pending", midea.kind);
        assertEquals("pending", haier.kind);
        // The same holds with the sources swapped.
        host.controller.newIntent(redirect("https://www.vendor.example/cb?source=haier&code=2"));
        assertEquals("pending", midea.kind);
        assertEquals("pending", haier.kind);

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, as
        // on a device without the app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        FlutterHost.Reply none = host.call(HAIER, "startHaierApp2AppOAuth", Map.of("requestUrl", "uplus://oauth"));
        // A launch that finds no app answers at once with success and null instead of waiting.
        assertEquals("success", none.kind);
        assertNull(none.value);
    }

    @Test
    public void alexaAccountLinking() {
        host = FlutterHost.start();
        Map<String, String> urls = Map.of("alexaAppUrl", "https://alexa.amazon.com/spa/skill/link",
                "lwaFallbackUrl", "https://www.amazon.com/ap/oa?client_id=1");
        // The call answers "Android Success" whatever it launches; only the started URI shows
        // which way it went.
        assertEquals("Android Success", host.call("drasanex_alexa_account_linking", "authenticate_android", urls).value);
        assertEquals(Uri.parse("https://www.amazon.com/ap/oa?client_id=1"), started());
        // Version code 866607211 still gets the fallback URL, while 866607212 opens the app URL,
        // so the switch lies between these two codes.
        install("com.amazon.dee.app", 866607211L, "2.2");
        host.call("drasanex_alexa_account_linking", "authenticate_android", urls);
        assertEquals(Uri.parse("https://www.amazon.com/ap/oa?client_id=1"), started());
        install("com.amazon.dee.app", 866607212L, "2.3");
        host.call("drasanex_alexa_account_linking", "authenticate_android", urls);
        assertEquals(Uri.parse("https://alexa.amazon.com/spa/skill/link"), started());
    }

    @Test
    public void sdkInt() {
        host = FlutterHost.start();
        // The runner's SDK level, reported unchanged.
        assertEquals(35, host.call("sdk_int", "getSDKInt", null).value);
    }

    @Test
    public void permissionHandler() {
        host = FlutterHost.start();
        FlutterHost.platformPermissions();
        // The version text comes from the runner's Android release: 15 at level 35.
        assertEquals("Android 15", host.call(PERMISSION, "getPlatformVersion", null).value);
        Map<String, String> audio = Map.of("permission", Manifest.permission.RECORD_AUDIO);
        assertEquals("denied", host.call(PERMISSION, "getPermissionStatus", audio).value);
        FlutterHost.Reply request = host.call(PERMISSION, "requestPermission", audio);
        // The request reaches the activity as a prompt for exactly this permission and then waits
        // for the result.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Answering the prompt with GRANTED completes the waiting call. The grant holds for the
        // status check after it.
        FlutterHost.answerPermissions(host.activity, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", request.value);
        assertEquals("granted", host.call(PERMISSION, "getPermissionStatus", audio).value);
    }

    /** Unknown, undeclared, blank and non-runtime permissions; a refused prompt; one prompt at a time; detach. */
    @Test
    public void permissionRules() {
        host = FlutterHost.start();
        FlutterHost.platformPermissions();
        // A permission name Android does not know is reported granted, both for status and for a
        // request.
        assertEquals("granted", host.call(PERMISSION, "getPermissionStatus", Map.of("permission", "com.example.NOT_A_PERMISSION")).value);
        assertEquals("granted", host.call(PERMISSION, "requestPermission", Map.of("permission", "com.example.NOT_A_PERMISSION")).value);
        assertEquals("denied", host.call(PERMISSION, "getPermissionStatus", Map.of("permission", Manifest.permission.READ_CONTACTS)).value);
        assertEquals("denied", host.call(PERMISSION, "requestPermission", Map.of("permission", Manifest.permission.READ_CONTACTS)).value);
        // A blank name is denied, not treated like an unknown one.
        assertEquals("denied", host.call(PERMISSION, "requestPermission", Map.of("permission", " ")).value);
        // INTERNET is a normal permission. Requesting it reads denied until the app holds it, and
        // granted afterwards.
        assertEquals("denied", host.call(PERMISSION, "requestPermission", Map.of("permission", Manifest.permission.INTERNET)).value);
        // Granted at install, as a device grants a normal permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        assertEquals("granted", host.call(PERMISSION, "requestPermission", Map.of("permission", Manifest.permission.INTERNET)).value);

        // first stays open as the one outstanding prompt, so the second request, made while it
        // waits, is denied at once.
        FlutterHost.Reply first = host.call(PERMISSION, "requestPermission", Map.of("permission", Manifest.permission.RECORD_AUDIO));
        assertEquals("denied", host.call(PERMISSION, "requestPermission", Map.of("permission", Manifest.permission.READ_MEDIA_IMAGES)).value);
        // Empty results, as when the prompt is dismissed, complete the waiting request as denied.
        FlutterHost.answerPermissions(host.activity, new String[0], new int[0]);
        assertEquals("denied", first.value);

        FlutterHost.Reply pending = host.call(PERMISSION, "requestPermission", Map.of("permission", Manifest.permission.RECORD_AUDIO));
        assertEquals("pending", pending.kind);
        // Destroying the activity ends the waiting request with denied instead of leaving it
        // pending.
        host.controller.pause().stop().destroy();
        assertEquals("denied", pending.value);
    }

    @Test
    public void xiaomiDeviceOauth() throws Exception {
        host = FlutterHost.start();
        Security3rdDeviceOauthManager manager = Security3rdDeviceOauthManager.getInstance();
        // The ability check looks for the OAuth activity in the other app's package. It is false
        // until that component is added to the package manager.
        assertFalse(manager.isMihomeHasOauth3rdDeviceAbility(host.activity));
        ComponentName oauth = new ComponentName("com.xiaomi.smarthome", "com.xiaomi.youpin.login.api.third_part.Oauth3rdPartyDeviceActivity");
        shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(oauth);
        assertTrue(manager.isMihomeHasOauth3rdDeviceAbility(host.activity));

        // The app id, redirect URL and request code 7 end up in the launched intent, as the checks
        // below show.
        manager.Open3rdPartyDeviceOauth(host.activity, 2882303761517L, "https://www.drasanex.com/mi", 7);
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(oauth, started.intent.getComponent());
        assertEquals(2882303761517L, started.intent.getLongExtra("appid", 0));
        assertEquals("https://www.drasanex.com/mi", started.intent.getStringExtra("redirect_url"));
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        Signature[] signatures = host.activity.getPackageManager()
                .getPackageInfo(host.activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        // Signatures may be null under the runner, in which case the digest covers no bytes.
        for (Signature signature : signatures == null ? new Signature[0] : signatures) {
            md5.update(signature.toByteArray());
        }
        // The sign extra is the first 16 hex characters of the MD5 over all signatures,
        // hex-encoded again as ASCII, so it is 32 characters long.
        String appSign = hex(md5.digest()).substring(0, 16);
        assertEquals(hex(appSign.getBytes(StandardCharsets.US_ASCII)), started.intent.getStringExtra("sign"));

        // The key is characters 2 to 17 of the hex SHA-256 of the package name. These 16 ASCII
        // bytes make an AES-128 key, and the ciphertext is handed over hex-encoded.
        String key = hex(MessageDigest.getInstance("SHA-256").digest(host.activity.getPackageName().getBytes())).substring(2, 18);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(new byte[16]));
        String secret = hex(cipher.doFinal("{\"code\":\"c0de\"}".getBytes(StandardCharsets.UTF_8)));
        assertEquals("{\"code\":\"c0de\"}", manager.decryptOauthString(host.activity, secret));
        // Dropping the first two hex characters removes one byte, so the ciphertext is no longer
        // whole blocks. Decryption then gives an empty string instead of throwing.
        assertEquals("", manager.decryptOauthString(host.activity, secret.substring(2)));
    }

    /**
     * Lowercase hex, two digits per byte. %02x adds 256 to a negative byte, so -1 becomes "ff".
     */
    static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void ossMultipartUpload() throws Exception {
        host = FlutterHost.start();
        // The server holds bucket drasanex. ossUploadErrors shows that it refuses an upload made
        // with any other secret.
        oss = new OssServer(0, "STS.ak", "sk", "token").createBucket("drasanex");
        // initialize asks Dart for credentials through getFederationToken, and these match the
        // server's.
        host.answers.put("getFederationToken", call -> Map.of("accessKeyId", "STS.ak", "accessKeySecret", "sk",
                "securityToken", "token", "expiration", "2030-01-01T00:00:00Z"));
        assertEquals("Android 15", host.call(OSS, "getPlatformVersion", null).value);
        FlutterHost.Reply init = host.await(host.call(OSS, "initialize", Map.of("endpoint", oss.endpoint())), 5000);
        assertEquals("success", init.kind);
        // thread records where the reply was delivered, which must be the main looper's thread.
        assertEquals(Looper.getMainLooper().getThread(), init.thread);
        // 250 KiB + 17 = 256017 bytes in 100 KiB parts makes three parts of 102400, 102400 and
        // 51217 bytes, so a short last part is covered. The fixed seed gives the same content on
        // every run.
        byte[] data = new byte[250 * 1024 + 17];
        new java.util.Random(1).nextBytes(data);
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), data);
        FlutterHost.Reply upload = host.call(OSS, "multipartUpload", Map.of("bucketName", "drasanex",
                "objectName", "logs/a.bin", "filePath", file.getPath(), "partSize", 100 * 1024));
        assertEquals("multipartUpload success", host.await(upload, 10000).value);
        assertEquals(Looper.getMainLooper().getThread(), upload.thread);
        // The stored object must equal the file byte for byte, which means the parts were joined
        // in order.
        assertArrayEquals(data, oss.object("drasanex", "logs/a.bin"));
    }

    /** No token or a null one from Dart, a missing file, a refused token and an unknown bucket each reach Dart as an error. */
    @Test
    public void ossUploadErrors() throws Exception {
        host = FlutterHost.start();
        oss = new OssServer(0, "STS.ak", "sk", "token").createBucket("drasanex");
        // No getFederationToken answer is registered yet, so Dart returns nothing and initialize
        // fails with this message.
        assertEquals("initialize error data is null", host.await(host.call(OSS, "initialize", Map.of("endpoint", oss.endpoint())), 5000).message);
        host.answers.put("getFederationToken", call -> null);
        // An explicit null answer fails the same way.
        assertEquals("initialize error data is null", host.await(host.call(OSS, "initialize", Map.of("endpoint", oss.endpoint())), 5000).message);
        host.answers.put("getFederationToken", call -> Map.of("accessKeyId", "STS.ak", "accessKeySecret", "wrong",
                "securityToken", "token", "expiration", "2030-01-01T00:00:00Z"));
        // With the wrong secret, initialize is not checked; the refusal shows only when the upload
        // reaches the server.
        host.await(host.call(OSS, "initialize", Map.of("endpoint", oss.endpoint())), 5000);
        File file = File.createTempFile("upload", ".txt");
        Files.writeString(file.toPath(), "hello");
        Map<String, Object> args = Map.of("bucketName", "drasanex", "objectName", "a.txt", "filePath", file.getPath());
        FlutterHost.Reply refused = host.await(host.call(OSS, "multipartUpload", args), 10000);
        assertEquals("multipartUpload error", refused.message);
        // A refused upload leaves no object behind.
        assertNull(oss.object("drasanex", "a.txt"));

        host.answers.put("getFederationToken", call -> Map.of("accessKeyId", "STS.ak", "accessKeySecret", "sk",
                "securityToken", "token", "expiration", "2030-01-01T00:00:00Z"));
        host.await(host.call(OSS, "initialize", Map.of("endpoint", oss.endpoint())), 5000);
        // A path to a file that does not exist fails with the same message as the refused token.
        FlutterHost.Reply missing = host.await(host.call(OSS, "multipartUpload", Map.of("bucketName", "drasanex",
                "objectName", "b.txt", "filePath", file.getPath() + ".gone")), 10000);
        assertEquals("multipartUpload error", missing.message);
        // An unknown bucket ends in the same message too, so these failures cannot be told apart
        // by their message.
        FlutterHost.Reply noBucket = host.await(host.call(OSS, "multipartUpload", Map.of("bucketName", "other",
                "objectName", "a.txt", "filePath", file.getPath())), 10000);
        assertEquals("multipartUpload error", noBucket.message);
    }
}
