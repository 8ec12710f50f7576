// Stand-in for the Matter controller library's chip.platform.KeyValueStoreManager.
package chip.platform;

public interface KeyValueStoreManager {
  String get(String key);

  void set(String key, String value);

  void delete(String key);
}
