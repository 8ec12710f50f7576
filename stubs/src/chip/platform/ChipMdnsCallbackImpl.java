// Stand-in for the Matter controller library's chip.platform.ChipMdnsCallbackImpl (the native DNS-SD sink; the simulated controller finds devices itself).
package chip.platform;

import java.util.Map;

public class ChipMdnsCallbackImpl implements ChipMdnsCallback {
  @Override
  public void handleServiceResolve(String instanceName, String serviceType, String hostName, String address, int port,
      Map<String, byte[]> textEntries, long callbackHandle, long contextHandle) {}

  @Override
  public void handleServiceBrowse(String[] instanceName, String serviceType, long callbackHandle, long contextHandle) {}
}
