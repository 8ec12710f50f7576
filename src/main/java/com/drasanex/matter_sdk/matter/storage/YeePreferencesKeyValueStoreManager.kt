/*
 * Keeps the Matter stack's key-value data as strings in a private SharedPreferences file whose
 * name is a fixed prefix plus a namespace, and lets callers switch namespaces at runtime. The
 * constructor and updateNamespace both normalize the name, open that file and log once per
 * namespace that old data is not imported. get, set, delete, clear and the JSON export and import
 * all act on whichever file is current at the moment of the call. Every write goes through apply,
 * so the disk write happens asynchronously while in-memory reads see the change at once.
 */
package com.drasanex.matter_sdk.matter.storage

import android.content.Context
import android.content.SharedPreferences
import chip.platform.KeyValueStoreManager
import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

/**
 * Custom KeyValueStoreManager that keeps Matter storage inside dedicated SharedPreferences
 * per namespace.
 * 使用 SharedPreferences 的轻量级存储实现。
 */
internal class YeePreferencesKeyValueStoreManager(
    context: Context,
    namespace: String = DEFAULT_NAMESPACE
) : KeyValueStoreManager {

    /**
     * The tag comes from the interface, so log lines read "KeyValueStoreManager" rather than this
     * class's name.
     */
    private val tag = KeyValueStoreManager::class.java.simpleName
    /**
     * Only the application context is kept, so a long-lived manager does not hold on to an
     * Activity passed in.
     */
    private val appContext = context.applicationContext

    @Volatile
    private var preferences: SharedPreferences

    @Volatile
    private var currentNamespace: String

    init {
        // The namespace is normalized before prefName uses it. For example, "  home " becomes
        // "home" and opens "chip_kvs_home", while "" opens "chip_kvs_default".
        currentNamespace = normalizeNamespace(namespace)
        preferences = appContext.getSharedPreferences(prefName(currentNamespace), Context.MODE_PRIVATE)
        logMigrationDisabledOnce(currentNamespace)
    }

    /**
     * 提供按命名空间导出或导入 KVS 的能力。
     */
    fun convertStorageDataAllKeysAndValuesToJSONString(): String {
        // Every entry in the current file is copied, and import later reads each value back with
        // getString.
        val jsonObject = JSONObject(preferences.all)
        return jsonObject.toString()
    }

    @Throws(JSONException::class)
    fun initStorageDataWithJSONString(jsonString: String) {
        val editor = preferences.edit()
        // clear is only staged in the editor, so a JSONException thrown while parsing at the next
        // step leaves the stored data untouched.
        editor.clear()

        val jsonObject = JSONObject(jsonString)
        val keysIterator = jsonObject.keys()

        while (keysIterator.hasNext()) {
            val key = keysIterator.next()
            // getString turns non-string JSON values such as numbers into their text form before
            // they are stored.
            val value = jsonObject.getString(key)
            editor.putString(key, value)
        }

        editor.apply()
    }

    override fun delete(key: String) {
        preferences.edit().remove(key).apply()
    }

    override fun get(key: String): String? {
        val value = preferences.getString(key, null)
        if (value == null) {
            MatterSDKLogD(tag, "Key '$key' not found in shared preferences")
        }
        return value
    }

    override fun set(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    /**
     * 切换命名空间。若目标命名空间与当前命名空间不同，则直接切换到对应的 SharedPreferences 文件。
     */
    fun updateNamespace(namespace: String) {
        val normalized = normalizeNamespace(namespace)
        // When the normalized name is unchanged, the file is not reopened and nothing is logged.
        if (normalized == currentNamespace) {
            return
        }

        currentNamespace = normalized
        preferences = appContext.getSharedPreferences(prefName(normalized), Context.MODE_PRIVATE)
        logMigrationDisabledOnce(normalized)
    }

    /**
     * 清空当前命名空间的全部持久化数据。
     */
    fun clear() {
        // Only the current namespace's file is emptied; files for other namespaces are kept.
        preferences.edit().clear().apply()
    }

    private fun normalizeNamespace(raw: String): String {
        // isBlank catches both empty and whitespace-only names.
        if (raw.isBlank()) {
            return DEFAULT_NAMESPACE
        }
        return raw.trim()
    }

    private fun prefName(namespace: String): String {
        return PREF_PREFIX + namespace
    }

    /**
     * KVS 迁移已禁用：不导入旧版键值。
     * 每个命名空间仅记录一次迁移禁用日志。
     */
    private fun logMigrationDisabledOnce(namespace: String) {
        // putIfAbsent returns null only on the first call for a namespace. The map lives in the
        // companion, so this holds across all instances in the process.
        if (migrationLoggedNamespaces.putIfAbsent(namespace, true) == null) {
            MatterSDKLogI(
                tag,
                "KVS migration disabled; legacy pref will not be imported. namespace=%s pref=%s",
                namespace,
                prefName(namespace)
            )
        }
    }

    companion object {
        const val DEFAULT_NAMESPACE = "default"
        private const val LEGACY_PREF_NAME = "chip.platform.KeyValueStore"
        private const val PREF_PREFIX = "chip_kvs_"
        private val migrationLoggedNamespaces = ConcurrentHashMap<String, Boolean>()
    }
}
