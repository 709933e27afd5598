package com.alvator.arch

import java.nio.charset.StandardCharsets.UTF_8
import java.util.{Base64, HexFormat}

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Config values that start with "enc:" hold the Base64 of an AES (ECB, PKCS5 padding) ciphertext,
 * as `openssl enc -aes-128-ecb -K <hex key> -base64 -A` writes it. The key is given in hex by the
 * environment variable ELIXIR_CRYPT_KEY.
 */
object Crypt {
  val PREFIX = "enc:"
  val KEY_VARIABLE = "ELIXIR_CRYPT_KEY"

  def encPrefixDecrypt(value: String): String =
    if (value.startsWith(PREFIX)) decrypt(value.substring(PREFIX.length)) else value

  private def decrypt(base64: String): String = {
    val hexKey = sys.env.getOrElse(KEY_VARIABLE, throw new IllegalStateException(s"$KEY_VARIABLE is not set"))
    val cipher = Cipher.getInstance("AES")
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of.parseHex(hexKey.trim), "AES"))
    new String(cipher.doFinal(Base64.getDecoder.decode(base64.trim)), UTF_8)
  }
}
