// Stand-in for the Matter controller library's chip.platform.DiagnosticDataProviderImpl.
package chip.platform;

import android.content.Context;

public class DiagnosticDataProviderImpl {
  public DiagnosticDataProviderImpl(Context context) {}
}
