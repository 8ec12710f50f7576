// Stand-in for the Matter controller library's chip.platform.PreferencesConfigurationManager.
package chip.platform;

import android.content.Context;

public class PreferencesConfigurationManager {
  public PreferencesConfigurationManager(Context context) {}
}
