/*
 * Wraps the default MMKV store, opened in multi-process mode, as typed key-value storage. put
 * dispatches on a value's runtime type to the matching encode call and falls back to JSON through
 * putObject. getObject reverses that with Gson. For a missing key, the typed getters return zero,
 * false, an empty string or an empty set.
 */
package cn.velravel.common.util

import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.reflect.TypeToken
import com.lxj.ext.toJson
import com.tencent.mmkv.MMKV
import java.util.Collections

object MMKVUtils {

    /**
     * Opened on first use, so nothing touches MMKV until one of these methods runs.
     */
    private val kv by lazy {
        MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, null)
    }

    @JvmStatic
    fun put(key: String, value: Any?) {
        // Anything unmatched goes to putObject, including lists, maps, data classes and null. A
        // Set<String> reaches the set overload only when its static type selects it at the call
        // site.
        when (value) {
            is String -> kv.encode(key, value)
            is Float -> kv.encode(key, value)
            is Boolean -> kv.encode(key, value)
            is Int -> kv.encode(key, value)
            is Long -> kv.encode(key, value)
            is Double -> kv.encode(key, value)
            is ByteArray -> kv.encode(key, value)
            is Parcelable -> kv.encode(key, value)
            else -> putObject(key, value)
        }
    }

    /**
     * 序列化成Json保存成String
     */
    @JvmStatic
    fun putObject(key: String, value: Any?) {
        if (value == null) {
            return
        }
        // This recursion happens once: the JSON string matches the String branch of put, so stored
        // objects read back through getString.
        put(key, value.toJson())
    }

    /**
     * 根据key获取JavaBean类型
     */
    @JvmStatic
    inline fun <reified T : Any?> getObject(key: String): T? {
        // A missing key decodes to an empty string, so both absent and empty values return null.
        if (getString(key).isEmpty())
            return null
        //通过string获取json串
        val data = getString(key)
        //通过gson转换成JavaBean
        val gson: Gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .setObjectToNumberStrategy(ToNumberPolicy.BIG_DECIMAL)
            .create()
        // Because T is reified, the anonymous TypeToken keeps generic arguments such as List<Foo>.
        // Numbers read into untyped fields become BigDecimal.
        return gson.fromJson<T>(data, object : TypeToken<T>() {}.type)
    }

    /**
     * 保存字符串集合
     */

    @JvmStatic
    fun put(key: String, sets: Set<String>?) {
        if (sets == null) {
            return
        }
        kv.encode(key, sets)
    }

    @JvmStatic
    fun getInt(key: String): Int {
        return kv.decodeInt(key, 0)
    }

    @JvmStatic
    fun getDouble(key: String): Double {
        return kv.decodeDouble(key, 0.0)
    }

    @JvmStatic
    fun getLong(key: String): Long {
        return kv.decodeLong(key, 0L)
    }

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return kv.decodeBool(key, defaultValue)
    }

    @JvmStatic
    fun getFloat(key: String): Float {
        return kv.decodeFloat(key, 0f)
    }

    @JvmStatic
    fun getByteArray(key: String): ByteArray? {
        return kv.decodeBytes(key)
    }

    @JvmStatic
    fun getString(key: String): String {
        return kv.decodeString(key, "").toString()
    }

    @JvmStatic
    fun <T : Parcelable?> getParcelable(key: String, tClass: Class<T>): T? {
        return kv.decodeParcelable(key, tClass)
    }

    @JvmStatic
    fun getStringSet(key: String): Set<String?>? {
        return kv.decodeStringSet(key, Collections.emptySet())
    }

    @JvmStatic
    fun removeKey(key: String) {
        kv.removeValueForKey(key)
    }

    @JvmStatic
    fun allKeys(): List<String?> {
        // A null key array from MMKV becomes an empty list.
        return kv.allKeys()?.toList() ?: emptyList()
    }

    @JvmStatic
    fun clearAll() {
        kv.clearAll()
    }
}
