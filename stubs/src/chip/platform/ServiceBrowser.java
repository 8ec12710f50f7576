// Stand-in for the Matter controller library's chip.platform.ServiceBrowser.
package chip.platform;

public interface ServiceBrowser {
  void browse(String serviceType, long callbackHandle, long contextHandle, ChipMdnsCallback chipMdnsCallback);
}
