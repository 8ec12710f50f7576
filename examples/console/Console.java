/*
 * Drives the app under Robolectric from the script file named by the script system property, one
 * command per line, doing the parts that Dart and the device would do. run starts the host. For
 * each line that is not blank and not a # comment, it echoes the line, dispatches on the first
 * word, then calls flush. flush runs started services and prints native->Dart messages, finished
 * replies and notification changes. Calls to the app and their replies travel through the pending
 * queue, which answer handlers also fill. screen holds the activity made by launch, which press,
 * seek, camera, pick and result act on. Script values are JSON, turned by value and convert into
 * the types Flutter's codec hands over.
 */
package console;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.hardware.Camera;
import android.media.audiofx.Visualizer;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.SeekBar;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.drasanex.drasanex_iot.CameraHostSide;
import com.drasanex.drasanex_iot.FlutterHost;
import com.drasanex.drasanex_iot.MatterHostSide;
import com.drasanex.drasanex_iot.R;
import com.drasanex.drasanex_iot.music.MicStreamPlugin;
import com.drasanex.drasanex_iot.music.RecordingService;
import com.drasanex.iot.qrscan.CaptureActivity;
import com.google.zxing.BarcodeFormat;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import stubs.cloud.CloudServer;
import stubs.oss.OssServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The console example: starts the app under Robolectric and plays the script named by -Dscript, doing the Flutter
 * host's and Dart's part. Not a test: the test run does not pick it up (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    /**
     * Set once in run by FlutterHost.start; every command and flush goes through it, and flush
     * holds its monitor while reading received.
     */
    private FlutterHost host;
    /**
     * The activity the last launch built; permit prefers it over the host activity, and result
     * sets it back to null.
     */
    private Activity screen;
    /**
     * The for-result request that launch took from the host activity; result answers it with
     * screen's result code and intent, and it is null when launch found a plain start.
     */
    private ShadowActivity.IntentForResult forResult;
    /** Calls Dart makes when it receives a native->Dart method (`then` lines). */
    private final Map<String, List<String[]>> follow = new HashMap<>();
    /**
     * How many entries of host.received have been printed, so each message prints once.
     */
    private int printed;
    /** Replies still to print; `then` calls add theirs from the thread that answers Dart. */
    private final Queue<Object[]> pending = new ConcurrentLinkedQueue<>();
    /** The device's scan results, which each `wifi` line adds to. */
    private final List<ScanResult> scans = new ArrayList<>();
    /** The services that run, by class name (the bound RecordingService from the start), those started, and the notifications last printed, by id. */
    private final Map<String, Service> running = new LinkedHashMap<>();
    /**
     * Names started and not yet stopped; a repeated start prints nothing new, and a stop of a name
     * not in here is ignored.
     */
    private final Set<String> started = new HashSet<>();
    /**
     * The text of each notification id as the last flush saw it, so only changes and clearings are
     * printed.
     */
    private final Map<Integer, String> notifications = new HashMap<>();
    /**
     * Start id for onStartCommand, shared by all services, so starts are numbered 1, 2, 3 across
     * the whole run.
     */
    private int startId;

    /**
     * Installs the keystore and applies optional device qualifiers before FlutterHost.start builds
     * the activity under them. After the last line it waits 200 ms so late replies can print, then
     * reports every call still without one.
     */
    @Test
    public void run() throws Exception {
        MatterHostSide.installAndroidKeyStore();
        // The device property holds Robolectric qualifiers; without it the default configuration
        // is used.
        if (System.getProperty("device") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("device"));
        }
        host = FlutterHost.start();
        running.put(RecordingService.class.getName(), host.recording);
        // Binding RecordingService at the start is recorded as a start too; a bind starts no service.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // scans is handed over here once, while empty; wifi lines only add to it afterwards.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setScanResults(scans);
        out("started " + host.activity.getClass().getName() + ", requested orientation " + host.activity.getRequestedOrientation());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Each command is echoed before its output so the transcript pairs them.
            out("> " + line);
            // Splits into at most four words, the last keeping its spaces: "call a b {"x": 1}"
            // gives w = [call, a, b, {"x": 1}]. Commands needing another shape split the line
            // again.
            String[] w = line.split("\\s+", 4);
            switch (w[0]) {
                case "call": {
                    // The optional fourth word is the argument JSON; without it the call carries
                    // null.
                    FlutterHost.Reply reply = host.call(w[1], w[2], w.length > 3 ? value(w[3]) : null);
                    host.await(reply, 2000);
                    // The reply is queued whether or not it has come; flush prints it once its
                    // kind is no longer "pending".
                    pending.add(new Object[]{w[1] + " " + w[2], reply});
                    break;
                }
                case "answer": {
                    // The JSON is everything after the method name, spaces included.
                    String json = line.split("\\s+", 3)[2];
                    // Dart's handler for native->Dart calls of method w[1]. Each time it runs, it
                    // first sends every then call registered for that method. Then it answers the
                    // JSON. Both have $name strings replaced from the incoming call.
                    host.answers.put(w[1], call -> {
                        for (String[] then : follow.getOrDefault(call.method, List.of())) {
                            pending.add(new Object[]{then[0] + " " + then[1], host.call(then[0], then[1], substitute(value(then[2]), call))});
                        }
                        return substitute(value(json), call);
                    });
                    break;
                }
                case "then": {
                    // Split into five so the JSON keeps its spaces; t[2] and t[3] go to host.call
                    // like the two words after call, and several then lines for one method all
                    // run, in script order.
                    String[] t = line.split("\\s+", 5);
                    follow.computeIfAbsent(t[1], k -> new ArrayList<>()).add(new String[]{t[2], t[3], t[4]});
                    break;
                }
                case "ble": {
                    String[] b = line.split("\\s+");
                    // All four words after the command are required; the last three are parsed as
                    // int.
                    MatterHostSide.advertiseBle(b[1], Integer.parseInt(b[2]), Integer.parseInt(b[3]), Integer.parseInt(b[4]));
                    break;
                }
                case "mdns": {
                    // Four words, then a JSON object of TXT entries; each value becomes
                    // String.valueOf, so 1 becomes "1" and null becomes "null".
                    String[] m = line.split("\\s+", 6);
                    Map<String, String> txt = new HashMap<>();
                    ((Map<?, ?>) value(m[5])).forEach((k, v) -> txt.put((String) k, String.valueOf(v)));
                    MatterHostSide.advertiseMdns(m[1], m[2], m[3], Integer.parseInt(m[4]), txt);
                    break;
                }
                case "listen":
                    // Any JSON after the channel name is the listen argument; the printed line
                    // tells whether a stream handler took it.
                    out(host.messenger.listenFromDart(w[1], w.length > 2 ? value(line.split("\\s+", 3)[2]) : null)
                            ? "listening " + w[1] : "no stream handler on " + w[1]);
                    break;
                case "cancel":
                    host.messenger.cancelFromDart(w[1]);
                    break;
                case "wait":
                    // Keeps the host stepping and printing for the given milliseconds.
                    waitMs(Long.parseLong(w[1]));
                    break;
                case "intent":
                    // Delivers the intent to the running host activity as a new intent rather than
                    // building an activity.
                    host.controller.newIntent(intent(new JSONObject(line.split("\\s+", 2)[1])));
                    break;
                case "start": {
                    Intent intent = intent(new JSONObject(line.split("\\s+", 2)[1]));
                    // The JSON must name a class, and that class must be an Activity; a fresh
                    // instance is built and set up with the intent.
                    Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    Robolectric.buildActivity(activity, intent).setup();
                    break;
                }
                case "install": {
                    PackageInfo info = new PackageInfo();
                    info.packageName = w[1];
                    info.versionName = w[2];
                    // Without the fourth word the long version code is 0.
                    info.setLongVersionCode(w.length > 3 ? Long.parseLong(w[3]) : 0);
                    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
                    break;
                }
                case "started": {
                    // Takes the oldest activity start not yet read, so repeated started lines walk
                    // through them one at a time.
                    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    out(started == null ? "no activity started" : "started activity " + started.toUri(0));
                    break;
                }
                case "permissions":
                    FlutterHost.platformPermissions();
                    break;
                case "permit": {
                    // Answers the last permission request of the launched screen if there is one,
                    // else of the host activity; "yes" grants every requested permission and any
                    // other word denies all.
                    Activity on = screen != null ? screen : host.activity;
                    ShadowActivity.PermissionsRequest request = shadowOf(on).getLastRequestedPermission();
                    // With no request the results are empty and the names null; answerPermissions
                    // returning false prints that no prompt was open.
                    int[] results = new int[request == null ? 0 : request.requestedPermissions.length];
                    Arrays.fill(results, "yes".equals(w[1]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    if (!FlutterHost.answerPermissions(on, request == null ? null : request.requestedPermissions, results)) {
                        out("no permission prompt open");
                    }
                    break;
                }
                case "launch": {
                    // Prefers a for-result start of the host activity and falls back to the next
                    // plain start from the application, leaving forResult null.
                    forResult = shadowOf(host.activity).getNextStartedActivityForResult();
                    Intent intent = forResult != null ? forResult.intent
                            : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class), intent).setup().get();
                    out("screen " + screen.getClass().getName());
                    break;
                }
                case "press":
                    // The word is a view id name in the screen's package; for example, "press ok"
                    // clicks the view with id ok.
                    screen.findViewById(screen.getResources().getIdentifier(w[1], "id", screen.getPackageName())).performClick();
                    break;
                case "seek": {
                    SeekBar bar = screen.findViewById(screen.getResources().getIdentifier(w[1], "id", screen.getPackageName()));
                    // The listener is fetched first and then called by hand with fromUser true,
                    // followed by stop-tracking, as a drag would do. It gets bar.getProgress(),
                    // the value after setProgress clamps it to the bar's range.
                    SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
                    bar.setProgress(Integer.parseInt(w[2]));
                    listener.onProgressChanged(bar, bar.getProgress(), true);
                    listener.onStopTrackingTouch(bar);
                    break;
                }
                case "shortcuts":
                    for (ShortcutInfo info : RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
                        out("pinned " + info.getId() + " \"" + info.getLongLabel() + "\" " + info.getIntent().toUri(0));
                    }
                    break;
                case "pref":
                    // Writes a string into the shared preferences file named
                    // FlutterSharedPreferences; the value is the rest of the line with its spaces,
                    // and commit writes it before the next command.
                    RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0).edit()
                            .putString(w[1], line.split("\\s+", 3)[2]).commit();
                    break;
                case "wifi": {
                    // "wifi ssid rssi ip" sets the connection info and appends a scan result with
                    // that SSID and level. It then broadcasts a connected network state so
                    // receivers read them again.
                    WifiManager wm = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
                    WifiInfo info = ShadowWifiInfo.newInstance();
                    shadowOf(info).setSSID(w[1]);
                    shadowOf(info).setRssi(Integer.parseInt(w[2]));
                    shadowOf(info).setInetAddress(InetAddress.getByName(w[3]));
                    shadowOf(wm).setConnectionInfo(info);
                    ScanResult scan = new ScanResult();
                    scan.SSID = w[1];
                    scan.level = Integer.parseInt(w[2]);
                    scans.add(scan);
                    host.activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)));
                    break;
                }
                case "microphone": {
                    // Replaces the microphone with a sine tone of the given frequency in hertz.
                    double hz = Double.parseDouble(w[1]);
                    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                        private long n;

                        @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                            try {
                                // Each read sleeps 20 ms before filling the buffer; an interrupt
                                // returns 0 samples.
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                return 0;
                            }
                            for (int i = 0; i < size; i++, n++) {
                                // n counts samples across reads, so the wave runs on between
                                // buffers. At 16000 samples per second and hz 1000, one period is
                                // 16 samples, with a peak of 8000.
                                data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * n / 16000));
                            }
                            return size;
                        }
                    });
                    break;
                }
                case "fft": {
                    // Reads the private visualizer field of the registered MicStreamPlugin and
                    // feeds it one capture whose FFT bytes all equal the given level.
                    Visualizer visualizer = ReflectionHelpers.getField(host.activity.getFlutterEngine().getPlugins()
                            .get(MicStreamPlugin.class), "visualizer");
                    int level = Integer.parseInt(w[1]);
                    shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
                        @Override public int getSamplingRate() { return 44100000; }
                        @Override public int getFft(byte[] fft) { Arrays.fill(fft, (byte) level); return Visualizer.SUCCESS; }
                    });
                    shadowOf(visualizer).triggerDataCapture();
                    break;
                }
                case "camera": {
                    // Fires surfaceCreated on every callback of the scan screen's surface holder.
                    // The capture helper's camera field is read after that.
                    SurfaceView surface = screen.findViewById(R.id.surfaceView);
                    for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                        callback.surfaceCreated(surface.getHolder());
                    }
                    Camera camera = ReflectionHelpers.getField(((CaptureActivity) screen).getCaptureHelper(), "camera");
                    // The optional third word is a BarcodeFormat name; without it the format is
                    // QR_CODE.
                    BarcodeFormat format = w.length > 2 ? BarcodeFormat.valueOf(w[2]) : BarcodeFormat.QR_CODE;
                    boolean qr = format == BarcodeFormat.QR_CODE;
                    // QR codes are drawn with 200 and 200, other formats with 300 and 60, and the
                    // frame goes to the camera's preview callback.
                    shadowOf(camera).invokePreviewCallback(CameraHostSide.frame(screen, CameraHostSide.code(w[1], format, qr ? 200 : 300, qr ? 200 : 60)));
                    break;
                }
                case "pick": {
                    // Answers the screen's pending pick request with RESULT_OK and a PNG holding a
                    // QR code of the rest of the line.
                    Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
                    shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(CameraHostSide.png("picked.png",
                            CameraHostSide.code(line.split("\\s+", 2)[1], BarcodeFormat.QR_CODE, 300, 300))));
                    break;
                }
                case "result":
                    // Hands screen's result code and intent to the host activity as the answer to
                    // the request launch recorded, then drops screen.
                    shadowOf(host.activity).receiveResult(forResult.intent, shadowOf(screen).getResultCode(),
                            shadowOf(screen).getResultIntent());
                    screen = null;
                    break;
                case "cloud":
                    // Port 0 lets the server choose a free port, which is printed; the optional
                    // word names a file given to the server.
                    out("cloud stand-in on 127.0.0.1:" + new CloudServer(0, w.length > 1 ? new File(w[1]) : null).asHttpProxy().port()
                            + " (the HTTP proxy)");
                    break;
                case "oss": {
                    // Six pieces; the last is a comma-separated bucket list, so "photos,logs"
                    // creates two buckets.
                    String[] a = line.split("\\s+", 6);
                    OssServer oss = new OssServer(Integer.parseInt(a[1]), a[2], a[3], a[4]);
                    for (String bucket : a[5].split(",")) {
                        oss.createBucket(bucket);
                    }
                    out("OSS stand-in at " + oss.endpoint());
                    break;
                }
                case "sdk":
                    // Changes Build.VERSION.SDK_INT for every later check of it, such as the
                    // notification channel creation for O and up.
                    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.parseInt(w[1]));
                    break;
                case "stop":
                    // Takes the host activity through pause, stop and destroy in that order.
                    host.controller.pause().stop().destroy();
                    break;
                default:
                    // Unknown commands only print; the script goes on.
                    out("unknown command: " + w[0]);
            }
            // Flushing after every command prints its effects before the next command's echo.
            flush();
        }
        waitMs(200);
        for (Object[] p : pending) {
            out("no reply to " + p[0]);
        }
    }

    /**
     * Steps and flushes at least once, even for 0 ms, and repeats until the time has passed.
     */
    private void waitMs(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            host.step();
            flush();
        } while (System.currentTimeMillis() < end);
    }

    /** Prints what native sent to Dart since the last flush, then the replies that have come. */
    private void flush() throws ClassNotFoundException {
        // Services run first so anything they post shows in this same flush.
        runServices();
        // Reads host.received under the host's monitor; printed moves on one entry at a time so no
        // message prints twice.
        synchronized (host) {
            while (printed < host.received.size()) {
                out("<- " + host.received.get(printed++));
            }
        }
        // The iterator removes printed replies while walking the queue; a reply still "pending"
        // stays for a later flush.
        for (Iterator<Object[]> it = pending.iterator(); it.hasNext(); ) {
            Object[] p = it.next();
            FlutterHost.Reply reply = (FlutterHost.Reply) p[1];
            if (!"pending".equals(reply.kind)) {
                out("reply " + p[0] + ": " + reply);
                it.remove();
            }
        }
        // Each active notification becomes its title plus progress/max; title Downloading at 30 of
        // 100 gives "Downloading" progress 30/100.
        Map<Integer, String> posted = new HashMap<>();
        for (StatusBarNotification n : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle extras = n.getNotification().extras;
            posted.put(n.getId(), "\"" + extras.getCharSequence(Notification.EXTRA_TITLE) + "\" progress "
                    + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        // Prints only ids that are new or whose text changed, then every id no longer posted as
        // cleared, and keeps this snapshot for the next comparison.
        posted.forEach((id, text) -> {
            if (!text.equals(notifications.get(id))) {
                out("notification " + id + " " + text);
            }
        });
        notifications.keySet().stream().filter(id -> !posted.containsKey(id)).forEach(id -> out("notification " + id + " cleared"));
        notifications.clear();
        notifications.putAll(posted);
    }

    /**
     * The device's part: a service the app starts runs (created once, then each start) and is listed as running; one
     * it stops ends, unless it is still bound.
     */
    private void runServices() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            String name = i.getComponent().getClassName();
            // The first start of a name builds and creates the service; later starts reuse that
            // instance.
            if (!running.containsKey(name)) {
                running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().get());
            }
            if (started.add(name)) {
                out("service " + name + " started");
            }
            // Every start intent reaches onStartCommand with a fresh start id.
            running.get(name).onStartCommand(i, 0, ++startId);
        }
        for (Intent i = app.getNextStoppedService(); i != null; i = app.getNextStoppedService()) {
            String name = i.getComponent().getClassName();
            if (started.remove(name)) {
                out("service " + name + " stopped");
                // host.recording stays in running after a stop; any other stopped service gets
                // onDestroy and leaves running.
                if (running.get(name) != host.recording) {
                    running.remove(name).onDestroy();
                }
            }
        }
        // Publishes running, in the order services first ran, as the ActivityManager's running
        // services, so app code asking whether a service runs sees this state.
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), name);
            list.add(info);
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setServices(list);
    }

    /**
     * Reads the keys action, data, class and extras; a missing action gives a null action. Boolean
     * and int extras keep their type, and any other value, such as 2.5 or a nested object, is put
     * as its string form.
     */
    private static Intent intent(JSONObject json) throws JSONException {
        Intent intent = new Intent(json.optString("action", null));
        if (json.has("data")) {
            intent.setData(Uri.parse(json.getString("data")));
        }
        if (json.has("class")) {
            intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), json.getString("class")));
        }
        JSONObject extras = json.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
                String key = it.next();
                Object v = extras.get(key);
                if (v instanceof Boolean) {
                    intent.putExtra(key, (Boolean) v);
                } else if (v instanceof Integer) {
                    intent.putExtra(key, (Integer) v);
                } else {
                    intent.putExtra(key, String.valueOf(v));
                }
            }
        }
        return intent;
    }

    /** Strings "$name" in a Dart value stand for the argument of that name of the native->Dart call. */
    private static Object substitute(Object v, MethodCall call) {
        // "$ssid" returns call.argument("ssid"); other strings come back unchanged.
        if (v instanceof String && ((String) v).startsWith("$")) {
            return call.argument(((String) v).substring(1));
        }
        if (v instanceof Map) {
            // Maps are copied with every value substituted; lists come back untouched, so $
            // strings inside them stay as they are.
            Map<Object, Object> map = new HashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> map.put(k, substitute(x, call)));
            return map;
        }
        return v;
    }

    /** JSON text to the values Flutter's codec delivers; {"hex": "..."} and {"file": "path"} stand for a byte[]. */
    private static Object value(String json) {
        try {
            // Reads the first JSON value of the text; anything after it is not read.
            return convert(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad JSON: " + json, e);
        }
    }

    private static Object convert(Object v) throws JSONException {
        // JSON null becomes Java null.
        if (v == JSONObject.NULL) {
            return null;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            // Only an object whose single key is hex becomes bytes, two digits per byte: "0aff"
            // gives {10, -1}.
            if (o.length() == 1 && o.has("hex")) {
                String hex = o.getString("hex");
                byte[] bytes = new byte[hex.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
                return bytes;
            }
            // An object whose single key is file becomes the file's whole content; a read failure
            // is rethrown as IllegalArgumentException.
            if (o.length() == 1 && o.has("file")) {
                try {
                    return Files.readAllBytes(Paths.get(o.getString("file")));
                } catch (java.io.IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            // Any other object becomes a HashMap, with its values converted recursively.
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, convert(o.get(key)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                list.add(convert(a.get(i)));
            }
            return list;
        }
        // A Long that fits an int is narrowed to Integer, as Flutter's codec delivers small
        // numbers; 5 becomes Integer 5, and 3000000000 stays Long.
        if (v instanceof Long && (Long) v == ((Long) v).intValue()) {
            return ((Long) v).intValue();
        }
        return v;
    }

    private static void out(String s) {
        System.out.println(s);
        // Flushes after each line so output appears at once, in order.
        System.out.flush();
    }
}
