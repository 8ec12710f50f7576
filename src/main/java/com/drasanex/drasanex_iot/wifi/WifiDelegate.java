/*
 * Answers Wi-Fi queries and connection requests from a Flutter method channel through the
 * activity's WifiManager. Two calls outlive their method. getWifiList parks its call and result
 * while the location permission is asked, and onRequestPermissionsResult replays it. connection
 * parks its result and SSID until networkReceiver sees that network connected. The pending fields
 * hold one call of each kind at a time, so a second request of the same kind replaces the first.
 */
package com.drasanex.drasanex_iot.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Does WifiPlugin's calls on the attached activity: "ssid", "level" (1 to 3), "ip", "list" {key}
 * (the scan results whose SSID contains key, as {ssid, level}) and "connection" {ssid, password}
 * (answers 1 once the network is connected, 0 if it cannot be added). "list" first asks for the
 * location permission that scan results need.
 */
public class WifiDelegate implements PluginRegistry.RequestPermissionsResultListener {
    /**
     * Matched in onRequestPermissionsResult so that results of other permission requests pass
     * through untouched.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION_PERMISSION = 1003;
    private final Activity activity;
    private final WifiManager wifiManager;
    private MethodCall pendingCall;
    private MethodChannel.Result pendingResult;
    /**
     * The connection result still waiting for its network; it is cleared once answered, so it is
     * answered at most once.
     */
    private MethodChannel.Result pendingConnection;
    private String pendingSsid;

    /**
     * Answers a pending "connection" once the network with its SSID is connected.
     */
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Success needs both a connected state and the current SSID equal to the requested
            // one, so a broadcast about another network or an unfinished state leaves the result
            // pending.
            if (pendingConnection != null && info != null && info.isConnected()
                    && pendingSsid.equals(getCurrentSsid())) {
                pendingConnection.success(1);
                pendingConnection = null;
            }
        }
    };

    public WifiDelegate(Activity activity, WifiManager wifiManager) {
        this.activity = activity;
        this.wifiManager = wifiManager;
    }

    public void getSSID(MethodCall call, MethodChannel.Result result) {
        result.success(getCurrentSsid());
    }

    public void getLevel(MethodCall call, MethodChannel.Result result) {
        WifiInfo info = wifiManager.getConnectionInfo();
        // calculateSignalLevel with 3 levels gives 0 to 2; adding 1 reports them as 1 to 3, so the
        // weakest bucket comes out as 1.
        result.success(WifiManager.calculateSignalLevel(info.getRssi(), 3) + 1);
    }

    public void getIP(MethodCall call, MethodChannel.Result result) {
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // getIpAddress packs the IPv4 address with the first octet in the lowest byte, so the
        // shifts read the bytes from low to high, and each mask keeps a byte unsigned.
        result.success(String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff));
    }

    public void getWifiList(MethodCall call, MethodChannel.Result result) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The call is kept so its key argument is still there when the permission answer
            // arrives.
            pendingCall = call;
            pendingResult = result;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_ACCESS_FINE_LOCATION_PERMISSION);
            return;
        }
        String key = call.argument("key");
        List<Map<String, Object>> list = new ArrayList<>();
        for (ScanResult scanResult : wifiManager.getScanResults()) {
            // A null key lists every scan result; otherwise the match is a case-sensitive
            // substring test, so key "lab" keeps "lab-2" but not "Lab".
            if (key == null || scanResult.SSID.contains(key)) {
                Map<String, Object> wifi = new HashMap<>();
                wifi.put("ssid", scanResult.SSID);
                wifi.put("level", WifiManager.calculateSignalLevel(scanResult.level, 3) + 1);
                list.add(wifi);
            }
        }
        result.success(list);
    }

    public void connection(MethodCall call, MethodChannel.Result result) {
        String ssid = call.argument("ssid");
        String password = call.argument("password");
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects an ASCII SSID and pre-shared key inside double quotes;
        // unquoted values are read as hex.
        config.SSID = "\"" + ssid + "\"";
        if (password == null || password.isEmpty()) {
            // A missing or empty password makes an open network with no key management.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        // addNetwork returns -1 when the configuration is refused; the caller gets 0 at once and
        // nothing is left pending.
        if (networkId == -1) {
            result.success(0);
            return;
        }
        // Set before the network is enabled, so a connected broadcast that arrives right after
        // enableNetwork already finds them.
        pendingSsid = ssid;
        pendingConnection = result;
        // true starts a connection attempt to this network and disables the other configured ones.
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
    }

    private String getCurrentSsid() {
        String ssid = wifiManager.getConnectionInfo().getSSID();
        // getSSID reports a named network inside double quotes; stripping them lets it compare
        // with the plain SSID stored by connection.
        return ssid == null ? null : ssid.replace("\"", "");
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // false lets other listeners handle results this delegate did not ask for or has already
        // answered.
        if (requestCode != REQUEST_ACCESS_FINE_LOCATION_PERMISSION || pendingResult == null) {
            return false;
        }
        MethodChannel.Result result = pendingResult;
        // Cleared before use, so a repeated callback cannot answer the same result twice.
        pendingResult = null;
        // An empty grantResults array, which comes when the request is interrupted, counts as
        // denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getWifiList(pendingCall, result);
        } else {
            result.error("no_permission", "Location permission is required to list Wi-Fi networks.", null);
        }
        return true;
    }
}
