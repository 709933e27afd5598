/*
 * Reads SMTP connection settings from a Typesafe Config section, eagerly, when the object is
 * constructed; a missing key makes the getter throw at that point. The user and password are
 * passed through Crypt.encPrefixDecrypt and then trimmed.
 */
package com.alvator.mail

import com.alvator.arch._
import com.typesafe.config._

class SMTPServerSettings(config: Config) {
  val host = config.getString("host").trim
  val port = config.getInt("port")
  val connectionTimeout = config.getInt("connectionTimeout")
  val from = config.getString("from")
  val user = Crypt.encPrefixDecrypt(config.getString("user")).trim
  val password = Crypt.encPrefixDecrypt(config.getString("password")).trim
  val debug = config.getBoolean("debug")
  val TLSEnabled = config.getBoolean("tls")
  val SSLEnabled = config.getBoolean("ssl")
  val authMechanism = config.getString("authMechanism")

  /**
   * Authentication applies only if both values are non-empty after decryption and trimming, so
   * whitespace-only values count as absent.
   */
  val hasAuth = user.nonEmpty && password.nonEmpty
  /**
   * An empty mechanism string maps to None.
   */
  val optAuthMechanism = if (authMechanism.isEmpty) None else Some(authMechanism)
}
