// Stand-in for the Matter controller library's chip.platform.ServiceResolver.
package chip.platform;

public interface ServiceResolver {
  void resolve(String instanceName, String serviceType, long callbackHandle, long contextHandle, ChipMdnsCallback chipMdnsCallback);
}
