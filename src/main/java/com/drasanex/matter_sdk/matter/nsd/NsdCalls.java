/*
 * Starts and stops DNS-SD service discovery through NsdManager, turning any exception into a
 * logged warning and, for starts, a false return. On SDK 34 and above it looks for a non-VPN Wi-Fi
 * or Ethernet network, trying the active network first and then each network in order. It passes
 * that network to the network-scoped discoverServices; when none is found the network is null and
 * discovery is unscoped. A failure on that path returns false without trying the legacy call.
 * Below SDK 34 only the three-argument legacy call is used.
 */
package com.drasanex.matter_sdk.matter.nsd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.os.Build;

import androidx.annotation.Nullable;

import com.drasanex.matter_sdk.matter.MatterSDKLogger;

/**
 * NSD 原生调用兼容层。
 *
 * Android 34+ 使用 network-scoped 的 discoverServices 接口，失败时不回退旧接口；
 * 更低版本直接使用旧 discoverServices 接口。
 */
final class NsdCalls {

    private NsdCalls() {
    }

    /**
     * Builds a log label for the chosen network. A null network or context yields
     * all-available-networks, matching the unscoped case, and missing capabilities fall back to
     * the network's own string.
     */
    private static String describeNetwork(@Nullable Network network, @Nullable Context context) {
        if (network == null || context == null) {
            return "all-available-networks";
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return String.valueOf(network);
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (caps == null) {
            return String.valueOf(network);
        }
        // The checks run in order, so a network with both Wi-Fi and VPN transports gets the wifi
        // prefix, not vpn.
        String transport = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "vpn"
                : "other";
        return transport + ":" + network;
    }

    /**
     * 通过旧接口启动服务发现。
     * @return true 表示 discoverServices 调用成功；false 表示调用异常。
     */
    public static boolean discoverServices(NsdManager nsdManager,
                                           String logScopeTag,
                                           String serviceType,
                                           NsdManager.DiscoveryListener listener) {
        // Without a context this overload always takes the legacy path, whatever the SDK level.
        return discoverServicesLegacy(nsdManager, logScopeTag, serviceType, listener);
    }

    public static boolean discoverServices(@Nullable Context context,
                                           NsdManager nsdManager,
                                           String logScopeTag,
                                           String serviceType,
                                           NsdManager.DiscoveryListener listener) {
        return discoverServices(context, nsdManager, logScopeTag, serviceType, listener, Build.VERSION.SDK_INT);
    }

    /**
     * The explicit sdkInt selects the branch, so the version check can be driven by a value other
     * than the running SDK.
     */
    public static boolean discoverServices(@Nullable Context context,
                                           NsdManager nsdManager,
                                           String logScopeTag,
                                           String serviceType,
                                           NsdManager.DiscoveryListener listener,
                                           int sdkInt) {
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // A null result is passed on as is and means discovery on all networks.
                Network network = findPreferredLocalNetwork(context, logScopeTag);
                MatterSDKLogger.getInstance().info(logScopeTag,
                        "discoverServices: Android 34+ strategy uses network-scoped API, serviceType="
                                + serviceType + ", network=" + describeNetwork(network, context));
                // Runnable::run as the executor delivers listener callbacks directly on the thread
                // NSD uses to dispatch them, with no extra hop.
                nsdManager.discoverServices(
                        serviceType,
                        NsdManager.PROTOCOL_DNS_SD,
                        network,
                        Runnable::run,
                        listener);
                return true;
            } catch (SecurityException e) {
                MatterSDKLogger.getInstance().warn(logScopeTag,
                        "discoverServices: network-scoped API blocked by permission/security, finish without legacy fallback: "
                                + e);
                return false;
            } catch (Exception e) {
                MatterSDKLogger.getInstance().warn(logScopeTag,
                        "discoverServices: Android 34+ strategy failed on network-scoped API, finish without legacy fallback: "
                                + e);
                return false;
            }
        }
        return discoverServicesLegacy(nsdManager, logScopeTag, serviceType, listener);
    }

    private static boolean discoverServicesLegacy(NsdManager nsdManager,
                                                  String logScopeTag,
                                                  String serviceType,
                                                  NsdManager.DiscoveryListener listener) {
        try {
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener);
            return true;
        } catch (Exception e) {
            MatterSDKLogger.getInstance().warn(logScopeTag, "discoverServices threw: " + e);
            return false;
        }
    }

    @Nullable
    private static Network findPreferredLocalNetwork(@Nullable Context context, String logScopeTag) {
        if (context == null) {
            MatterSDKLogger.getInstance().debug(logScopeTag,
                    "discoverServices: appContext unavailable, use unscoped network discovery");
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            MatterSDKLogger.getInstance().warn(logScopeTag,
                    "discoverServices: ConnectivityManager unavailable, use unscoped discovery");
            return null;
        }
        Network active = cm.getActiveNetwork();
        // The active network wins when it qualifies. Otherwise the first qualifying entry of
        // getAllNetworks is taken, and null is returned if none qualifies, for example on a device
        // with only mobile data.
        Network chosen = isPreferredLocalNetwork(cm, active) ? active : null;
        if (chosen == null) {
            Network[] networks = cm.getAllNetworks();
            if (networks != null) {
                for (Network network : networks) {
                    if (isPreferredLocalNetwork(cm, network)) {
                        chosen = network;
                        break;
                    }
                }
            }
        }
        return chosen;
    }

    private static boolean isPreferredLocalNetwork(ConnectivityManager cm, @Nullable Network network) {
        if (network == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        // A VPN transport disqualifies the network even if it also carries Wi-Fi; missing
        // capabilities also count as not preferred.
        if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return false;
        }
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    /**
     * 停止服务发现，异常仅记录日志。
     */
    public static void stopServiceDiscovery(NsdManager nsdManager,
                                            String logScopeTag,
                                            NsdManager.DiscoveryListener listener) {
        // Failures are only logged, so calling stop twice or for a listener that never started
        // does not throw to the caller.
        try {
            nsdManager.stopServiceDiscovery(listener);
        } catch (Exception e) {
            MatterSDKLogger.getInstance().warn(logScopeTag, "stopServiceDiscovery failed: " + e);
        }
    }
}
