// Stand-in for the Matter controller library's chip.platform.AndroidChipPlatform (the process-wide platform the controller uses).
package chip.platform;

public final class AndroidChipPlatform {
  private static volatile AndroidChipPlatform current;
  private final AndroidBleManager bleManager;

  public AndroidChipPlatform(AndroidBleManager bleManager, AndroidNfcCommissioningManager nfcManager,
      KeyValueStoreManager keyValueStoreManager, PreferencesConfigurationManager configurationManager,
      ServiceResolver serviceResolver, ServiceBrowser serviceBrowser, ChipMdnsCallback chipMdnsCallback,
      DiagnosticDataProviderImpl diagnosticDataProvider) {
    this.bleManager = bleManager;
    current = this;
  }

  /** The platform last built, or null before one is. */
  public static AndroidChipPlatform current() {
    return current;
  }

  public AndroidBleManager getBLEManager() {
    return bleManager;
  }
}
