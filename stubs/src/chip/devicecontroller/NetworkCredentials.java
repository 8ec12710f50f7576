// Stand-in for the Matter controller library's chip.devicecontroller.NetworkCredentials.
package chip.devicecontroller;

public final class NetworkCredentials {
  private final WiFiCredentials wifiCredentials;
  private final ThreadCredentials threadCredentials;

  private NetworkCredentials(WiFiCredentials wifiCredentials, ThreadCredentials threadCredentials) {
    this.wifiCredentials = wifiCredentials;
    this.threadCredentials = threadCredentials;
  }

  public static NetworkCredentials forWiFi(WiFiCredentials wifiCredentials) {
    return new NetworkCredentials(wifiCredentials, null);
  }

  public static NetworkCredentials forThread(ThreadCredentials threadCredentials) {
    return new NetworkCredentials(null, threadCredentials);
  }

  public WiFiCredentials getWiFiCredentials() {
    return wifiCredentials;
  }

  public ThreadCredentials getThreadCredentials() {
    return threadCredentials;
  }

  /**
   * The library's WiFiCredentials also returns the password through getPassword(); this stub
   * stores the password but has no getter for it.
   */
  public static class WiFiCredentials {
    private final String ssid;
    private final String password;

    public WiFiCredentials(String ssid, String password) {
      this.ssid = ssid;
      this.password = password;
    }

    public String getSsid() {
      return ssid;
    }
  }

  public static class ThreadCredentials {
    private final byte[] operationalDataset;

    public ThreadCredentials(byte[] operationalDataset) {
      this.operationalDataset = operationalDataset;
    }

    /** The caller's own array (callers wipe it in place). */
    public byte[] getOperationalDataset() {
      return operationalDataset;
    }
  }
}
