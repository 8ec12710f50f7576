/*
 * Implements the CHIP controller's KeypairDelegate with one fixed P-256 key. The constructor turns
 * the raw private-key bytes into a JCA PrivateKey once, ecdsaSignMessage signs with that key, and
 * getPublicKey hands back the public bytes given with it. No key is generated and no CSR is built.
 */
package com.drasanex.matter_sdk.matter

import chip.devicecontroller.KeypairDelegate
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPrivateKeySpec

/**
 * Root key pair that wraps an EC 'private key' provided as integer bytes, and its public key bytes
 */
class RootKeypair(privateKeyBytes: ByteArray, publicKeyBytes: ByteArray) : KeypairDelegate {

  private val _privateKey: PrivateKey
  private val _publicKeyBytes: ByteArray

  init {
    val keyFactory = KeyFactory.getInstance("EC")
    val ecParamSpec: ECParameterSpec
    AlgorithmParameters.getInstance("EC").run {
      init(ECGenParameterSpec("prime256v1"))
      ecParamSpec = getParameterSpec(ECParameterSpec::class.java)
    }
    // The bytes are read through hex as an unsigned big-endian integer, so a leading byte of 0x80
    // or more still gives a positive value; for example, {0x01, 0xff} becomes "01ff", which is
    // 511.
    val ecPrivateKeySpec = ECPrivateKeySpec(BigInteger(privateKeyBytes.toHexString(),16),ecParamSpec)
    _privateKey = keyFactory.generatePrivate(ecPrivateKeySpec)
    _publicKeyBytes = publicKeyBytes
  }

  override fun generatePrivateKey() {}

  private fun ByteArray.toHexString():String{
    return  joinToString("") { String.format("%02x", it) }
  }

   fun String.decodeHex():ByteArray {

    check(length % 2 == 0) { "Must have an even length" }
    return this
      .chunked(2)
      .map { it.toInt(16).toByte() }
      .toByteArray()
  }

  override fun createCertificateSigningRequest(): ByteArray {
    // no CSR is produced for the root key pair
    return ByteArray(0)
  }

  override fun ecdsaSignMessage(message: ByteArray?): ByteArray {
    // Hashes the message with SHA-256 and returns the ECDSA signature DER-encoded, as the JCA
    // provider emits it.
    val sign = Signature.getInstance("SHA256withECDSA")
    sign.initSign(_privateKey)
    sign.update(message)
    return sign.sign()
  }

  override fun getPublicKey(): ByteArray {
    return _publicKeyBytes
  }
}
