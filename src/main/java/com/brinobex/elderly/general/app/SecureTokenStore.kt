/*
 * Keeps the login token in MMKV as AES-GCM ciphertext under a Keystore key, with the plaintext
 * cached in memory. getToken tries the cache first, then decrypts the stored ciphertext. Failing
 * both, it migrates a plaintext value found under the caller's legacy key. Encrypt or decrypt
 * failures wipe the stored state and yield an empty token. Callers pass the legacy key each time,
 * so it must be the same key on every call.
 */
package com.brinobex.elderly.general.app

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import cn.velravel.common.kt.logE
import cn.velravel.common.util.MMKVUtils

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * 使用 Android Keystore 加密保存登录 Token，避免明文写入 MMKV。
 */
object SecureTokenStore {
    private const val TAG = "SecureTokenStore"
    private const val KEY_SECURE_TOKEN = "secure_auth_token_v1"
    private const val KEY_ALIAS = "yhsg_elder_general_token_key"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val GCM_TAG_LENGTH_BITS = 128
    private const val PAYLOAD_SEPARATOR = ":"

    /**
     * An empty value means nothing is cached. It is reset by clear and by failed saves.
     */
    private var memoryToken: String = ""

    fun saveToken(token: String, legacyPlainKey: String): Boolean {
        // A blank token acts as a logout: everything is cleared and the call reports success.
        if (token.isBlank()) {
            clear(legacyPlainKey)
            return true
        }
        return try {
            MMKVUtils.put(KEY_SECURE_TOKEN, encrypt(token))
            // The plaintext copy is removed only after the ciphertext is written, so a failed
            // encrypt leaves the legacy value in place.
            MMKVUtils.removeKey(legacyPlainKey)
            memoryToken = token
            true
        } catch (e: Throwable) {
            memoryToken = ""
            // Drops any older ciphertext so getToken cannot return a previous token after this
            // save failed.
            MMKVUtils.removeKey(KEY_SECURE_TOKEN)
            logE("Token 加密存储失败：${e.message}", TAG)
            false
        }
    }

    fun getToken(legacyPlainKey: String): String {
        memoryToken.takeIf { it.isNotBlank() }?.let { return it }
        val encryptedToken = MMKVUtils.getString(KEY_SECURE_TOKEN)
        if (encryptedToken.isNotBlank()) {
            return try {
                decrypt(encryptedToken).also { memoryToken = it }
            } catch (e: Throwable) {
                logE("Token 解密失败，已清除登录态：${e.message}", TAG)
                // An undecryptable payload, such as a malformed one or one from a different key,
                // also removes the legacy value, so no migration follows.
                clear(legacyPlainKey)
                ""
            }
        }
        return migrateLegacyToken(legacyPlainKey)
    }

    fun clear(legacyPlainKey: String) {
        memoryToken = ""
        MMKVUtils.removeKey(KEY_SECURE_TOKEN)
        MMKVUtils.removeKey(legacyPlainKey)
    }

    private fun migrateLegacyToken(legacyPlainKey: String): String {
        val legacyToken = MMKVUtils.getString(legacyPlainKey)
        if (legacyToken.isBlank()) return ""
        // On success saveToken deletes the plaintext key and fills memoryToken. On failure the
        // plaintext stays and the result is empty.
        if (!saveToken(legacyToken, legacyPlainKey)) return ""
        return memoryToken
    }

    private fun encrypt(token: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        // The cipher picks a fresh IV on each init. It is stored in front of the ciphertext as
        // "iv:ciphertext", both Base64 without line breaks.
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val encrypted = Base64.encodeToString(cipher.doFinal(token.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        return "$iv$PAYLOAD_SEPARATOR$encrypted"
    }

    private fun decrypt(payload: String): String {
        // ":" is not a Base64 character, so the first separator cleanly divides the IV from the
        // ciphertext.
        val parts = payload.split(PAYLOAD_SEPARATOR, limit = 2)
        require(parts.size == 2) { "Token 密文格式错误" }
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // GCM verifies the 128-bit tag, so altered or truncated data throws instead of returning
        // wrong text.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        return String(cipher.doFinal(encrypted), Charsets.UTF_8)
    }

    private fun getOrCreateSecretKey(): SecretKey {
        // load(null) must run before AndroidKeyStore can be read. Reusing the existing key under
        // the alias keeps earlier ciphertext decryptable.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // The key is limited to GCM with no padding to match TRANSFORMATION, and it works without
        // user authentication.
        val keySpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(false)
            .build()
        keyGenerator.init(keySpec)
        return keyGenerator.generateKey()
    }
}
