/*
 * Keeps one EC P-256 signing key pair under a fixed alias in the Android Keystore and exposes it
 * to the Matter controller through KeypairDelegate. Construction calls loadOrGenerateKeys, which
 * reuses a stored entry only if selfTest can sign and verify with it; otherwise it falls through
 * to generateAndStoreKeys, which creates a new entry and self-tests it before keeping it. The two
 * volatile fields hold the current pair. getPublicKey reads the public half, and ecdsaSignMessage
 * signs with the private half through getSigner, rebuilding the pair and retrying once on key,
 * provider or signature errors.
 */
package com.drasanex.matter_sdk.matter

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import chip.devicecontroller.KeypairDelegate
import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECGenParameterSpec
import java.util.Date
import javax.security.auth.x500.X500Principal

/**
 * 在 Android Keystore 中生成/加载控制器操作密钥，并作为 KeypairDelegate 提供签名能力
 */
class ControllerOperationalKeys : KeypairDelegate {

    /**
     * KEY_ALIAS is the only Keystore slot used, and ALG_SHA256_ECDSA is used both for the
     * self-test and for real signing.
     */
    companion object {
        private const val TAG = "ControllerKeys"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "matter_controller_key"
        private const val ALG_SHA256_ECDSA = "SHA256withECDSA"

        /** 签名 Provider 的尝试顺序，全部失败时回退默认 Provider **/
        private val PREFERRED_PROVIDERS = arrayOf(
            "AndroidKeyStoreBCWorkaround",
            "AndroidOpenSSL",
            "GmsCore_OpenSSL",
            "Conscrypt",
            "AndroidKeyStore"
        )
    }

    /**
     * Volatile so that getPublicKey, which is not synchronized, sees the pair written inside the
     * synchronized load, generate and sign methods.
     */
    @Volatile
    private var privateKey: PrivateKey? = null

    @Volatile
    private var publicKey: PublicKey? = null

    /**
     * Runs in the constructor, so construction throws IllegalStateException when a freshly
     * generated key fails its self-test.
     */
    init {
        loadOrGenerateKeys()
    }

    /**
     * 生成新的密钥对并存入 Keystore，自检失败则删除并抛出异常
     */
    @Synchronized
    private fun generateAndStoreKeys() {
        // 构建密钥参数：ECDSA P-256 + SHA-256 + 自签名证书
        val now = Date()
        // The 20L makes the product a Long: 20*365*24*60*60*1000 = 630,720,000,000 ms, which would
        // overflow an Int; leap days are not counted.
        val twentyYearsFromNow =
            Date(now.getTime() + 20L * 365 * 24 * 60 * 60 * 1000) // 20年

        val params = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN
        )
            // 固定使用 P-256 EC（secp256r1）
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256) // 固定使用 SHA-256 摘要
            .setUserAuthenticationRequired(false)
            .setCertificateSubject(X500Principal("CN=DrasanexMatterController"))
            .setCertificateSerialNumber(BigInteger.valueOf(System.currentTimeMillis()))
            .setCertificateNotBefore(now)
            .setCertificateNotAfter(twentyYearsFromNow)
        // The StrongBox setter exists only from API 28; the builder is changed in place, so
        // build() below still picks it up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.setIsStrongBoxBacked(false)
        }
        val keySpec = params.build()
        // Generating through the AndroidKeyStore provider also persists the entry under KEY_ALIAS,
        // so no separate store call is needed.
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        generator.initialize(keySpec)
        val keyPair = generator.generateKeyPair()
        privateKey = keyPair.private
        publicKey = keyPair.public
        MatterSDKLogI(
            TAG,
            "Generated new key pair. type=${keyPair.private.algorithm}, isECPriv=${keyPair.private is ECPrivateKey}, alias=$KEY_ALIAS"
        )
        // 使用固定算法自检
        val selfOk = selfTest(privateKey!!, publicKey!!)
        // Deletion errors are only logged, so the IllegalStateException is thrown whether or not
        // the alias was removed.
        if (!selfOk) {
            MatterSDKLogE(TAG, "新生成密钥自检失败，将删除 alias 并终止本次初始化（避免坏钥继续使用）")
            // 自检失败：清理 alias，避免保存坏钥
            try {
                val ks = KeyStore.getInstance(ANDROID_KEYSTORE)
                ks.load(null)
                ks.deleteEntry(KEY_ALIAS)
            } catch (e: Exception) {
                MatterSDKLogW(TAG, "清理失败的密钥 alias 时出错（可忽略）", e)
            }
            // 抛出异常阻断初始化
            throw IllegalStateException("Generated keystore key failed SHA256 self-test")
        }
    }

    /**
     * 获取指定算法的 Signature 实例，按 PREFERRED_PROVIDERS 顺序尝试
     */
    private fun getSigner(algorithm: String, priv: PrivateKey): Signature {
        // 依次尝试优先 Provider
        for (providerName in PREFERRED_PROVIDERS) {
            // A provider may be missing or may reject a Keystore key in initSign; catching
            // Throwable moves on to the next name, and the first provider that passes both calls
            // is returned.
            try {
                val sig = Signature.getInstance(algorithm, providerName)
                sig.initSign(priv)
                MatterSDKLogD(TAG, "Using provider: $providerName for $algorithm")
                return sig
            } catch (t: Throwable) {
                MatterSDKLogD(TAG, "Provider $providerName failed for $algorithm: ${t.message}")
            }
        }

        // 回退到默认 Provider
        val sig = Signature.getInstance(algorithm)
        // Unlike the loop, failures here are not caught, so NoSuchAlgorithmException or
        // InvalidKeyException reach the caller, where ecdsaSignMessage treats InvalidKeyException
        // as a reason to rebuild.
        sig.initSign(priv)
        MatterSDKLogD(TAG, "Using default provider for $algorithm")
        return sig
    }

    /**
     * 从 Keystore 加载已存在的密钥，或者生成新的密钥
     */
    @Synchronized
    private fun loadOrGenerateKeys() {
        // Any failure while loading, reading or deleting is logged and falls through to
        // generation; only a passing self-test returns early.
        try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE)
            ks.load(null)
            // 读取密钥条目，不传递 KeyStore.PasswordProtection
            val entry = ks.getEntry(KEY_ALIAS, null)

            // A missing alias gives a null entry, and an entry of another type also takes the else
            // branch.
            if (entry is KeyStore.PrivateKeyEntry) {
                val priv = entry.privateKey
                // The public key comes from the entry's self-signed certificate.
                val pub = entry.certificate.publicKey

                // 自检：验证现有密钥的签名能力
                val selfOk = selfTest(priv, pub)
                if (selfOk) {
                    privateKey = priv
                    publicKey = pub
                    MatterSDKLogI(TAG, "成功加载现有密钥对：alias=$KEY_ALIAS")
                    return
                } else {
                    MatterSDKLogW(TAG, "现有密钥 SHA256withECDSA 自检失败，删除并重建：alias=$KEY_ALIAS")
                    // 删除现有密钥，重新生成
                    ks.deleteEntry(KEY_ALIAS)
                }
            } else {
                MatterSDKLogD(TAG, "未找到现有密钥，将生成新密钥：alias=$KEY_ALIAS")
            }
        } catch (t: Throwable) {
            MatterSDKLogW(TAG, "加载现有密钥失败，将生成新密钥", t)
        }

        // 生成新密钥
        generateAndStoreKeys()
    }

    /**
     * 自检：验证密钥能够正常进行签名和验证
     */
    private fun selfTest(priv: PrivateKey, pub: PublicKey): Boolean {
        // Catches Exception and returns false instead of throwing, so each caller chooses between
        // rebuilding and aborting.
        return try {
            // 仅固定使用 SHA256withECDSA 进行自检
            MatterSDKLogD(TAG, "开始自检：使用 $ALG_SHA256_ECDSA 算法")
            // The payload content does not matter; only a signature over it that verifies with the
            // public key counts.
            val buf = "matter_controller_self_test".toByteArray(Charsets.UTF_8)

            // 使用 getSigner 方法获取签名器（按优先 Provider，回退默认）
            val signer = getSigner(ALG_SHA256_ECDSA, priv)

            signer.update(buf)
            val sig = signer.sign()

            // 使用默认 Provider 进行验证
            val ver = Signature.getInstance(ALG_SHA256_ECDSA)
            // Verification uses the default provider and the public key, independent of whichever
            // provider signed, so output that cannot be verified fails the test.
            ver.initVerify(pub)
            ver.update(buf)
            val result = ver.verify(sig)
            // The signature is DER-encoded, so its length varies, typically around 70 to 72 bytes
            // for P-256.
            MatterSDKLogI(TAG, "自检完成：result=$result derLen=${sig.size}")

            result
        } catch (t: Exception) {
            MatterSDKLogW(TAG, "自检失败：$ALG_SHA256_ECDSA", t)
            false
        }
    }

    //region KeypairDelegate 实现

    override fun createCertificateSigningRequest(): ByteArray {
        // 不生成 CSR，返回空数组
        return ByteArray(0)
    }

    override fun generatePrivateKey() {
        // no-op：密钥在 KeyStore 中管理
    }

    override fun getPublicKey(): ByteArray {
        val pub = publicKey ?: throw IllegalStateException("Public key is null; not initialized")
        return MatterCryptoUtil.getUncompressedPublicKey(pub)
    }

    /**
     * Synchronized on the same monitor as load and generate, so a rebuild during a retry cannot
     * interleave with another sign call; the nested synchronized calls are reentrant.
     */
    @Synchronized
    override fun ecdsaSignMessage(message: ByteArray?): ByteArray {
          // Null and empty input are rejected before the key is checked.
          if (message == null) {
              throw IllegalArgumentException("Message to sign cannot be null")
          }
          if (message.isEmpty()) {
              throw IllegalArgumentException("Message to sign cannot be empty")
          }
  
          // Shared by the first attempt and the permanent-invalidation retry.
          fun doSign(priv: PrivateKey, bytes: ByteArray): ByteArray {
              val sig = getSigner(ALG_SHA256_ECDSA, priv)
              sig.update(bytes)
              val der = sig.sign()
              // 记录算法与输出长度
              MatterSDKLogD(TAG, "ECDSA 签名成功：算法=$ALG_SHA256_ECDSA, DER长度=${der.size}, 消息长度=${bytes.size}")
              return der
          }
  
          // The key is read once, so a rebuild by another path cannot change it mid-attempt.
          val priv = privateKey ?: throw IllegalStateException("Private key is null; not initialized")
  
          // 固定采用 SHA256withECDSA
          if (message.size == 32) {
              // SHA256withECDSA hashes its input itself, so a 32-byte digest passed here gets
              // hashed twice; this only logs and still signs.
              MatterSDKLogW(TAG, "警告：接收到 32B 消息，上游可能误传了摘要而非原文。将使用 SHA256withECDSA 签名，请确认是否存在双重哈希问题")
          }
  
          return try {
              doSign(priv, message)
          } catch (e: KeyPermanentlyInvalidatedException) {
              MatterSDKLogW(TAG, "密钥永久失效，重建密钥并重试一次", e)
              // Only one retry: exceptions from regeneration or from the second signing propagate
              // to the caller.
              generateAndStoreKeys()
              doSign(privateKey ?: throw IllegalStateException("Private key regenerated but is null"), message)
          } catch (e: InvalidKeyException) {
              MatterSDKLogW(TAG, "密钥无效异常，重建密钥并重试一次", e)
              generateAndStoreKeys()
              // Reads the field again because generateAndStoreKeys has just replaced it.
              val priv2 = privateKey ?: throw IllegalStateException("Private key regenerated but is null")
              val sig = getSigner(ALG_SHA256_ECDSA, priv2)
              sig.update(message)
              val der = sig.sign()
              MatterSDKLogD(TAG, "重建密钥后签名成功：算法=$ALG_SHA256_ECDSA, DER长度=${der.size}")
              der
          } catch (e: ProviderException) {
              MatterSDKLogW(TAG, "Provider 异常，重建密钥并重试一次", e)
              generateAndStoreKeys()
              // Same rebuild and single retry as above, without the success log.
              val priv2 = privateKey ?: throw IllegalStateException("Private key regenerated but is null")
              val sig = getSigner(ALG_SHA256_ECDSA, priv2)
              sig.update(message)
              sig.sign()
          } catch (e: SignatureException) {
              // 尝试重建并重试一次
              MatterSDKLogW(TAG, "签名异常，重建密钥并重试一次", e)
              generateAndStoreKeys()
              // Same single retry; a second SignatureException propagates.
              val priv2 = privateKey ?: throw IllegalStateException("Private key regenerated but is null")
              val sig = getSigner(ALG_SHA256_ECDSA, priv2)
              sig.update(message)
              sig.sign()
          }
      }
      //endregion
  }
