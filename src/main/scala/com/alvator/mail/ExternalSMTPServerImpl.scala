/*
 * Sends mail through an external SMTP server described by a Config. Construction reads
 * SMTPServerSettings, turns them into JavaMail properties, builds one Session (with an
 * authenticator when auth is configured) and stops if the session's host differs from the
 * settings. Messages come from getEmptyMessage bound to that session, and send adds the configured
 * sender before handing them to Transport.
 */
package com.alvator.mail

import java.util.Properties

import javax.mail.{Authenticator, PasswordAuthentication, Session, Transport}
import javax.mail.internet.{InternetAddress, MimeMessage}

import com.typesafe.config.Config
import com.alvator.arch.LoggingHelper2

class ExternalSMTPServerImpl(config: Config) extends SMTPServerImpl with LoggingHelper2 {

	val settings = new SMTPServerSettings(config)

	val hostName = settings.host

	def stop(): Unit = {}

	val MAIL_SMTP_AUTH = "mail.smtp.auth"
	val MAIL_SMTP_STARTTLS_ENABLE = "mail.smtp.starttls.enable"
	val MAIL_SMTP_AUTH_MECHANISMS = "mail.smtp.auth.mechanisms"
	val MAIL_SMTP_PORT = "mail.smtp.port"
	val MAIL_SMTP_HOST = "mail.smtp.host"
	val MAIL_SMTP_CONNECTIONTIMEOUT = "mail.smtp.connectiontimeout"
	val MAIL_SMTP_SOCKET_FACTORY_CLASS = "mail.smtp.socketFactory.class"
	val MAIL_SMTP_SOCKET_FACTORY_FALLBACK = "mail.smtp.socketFactory.fallback"

	val SSL_FACTORY = "javax.net.ssl.SSLSocketFactory"

	/**
	 * Vals initialize in declaration order, so the property-name constants above must stay before
	 * the session is built, because buildProperties reads them.
	 */
	val auth = if (settings.hasAuth) Some(SMTPAuthenticator) else None
	val session = Session.getInstance(buildProperties, auth.orNull[Authenticator])
	session.setDebug(settings.debug)

	// Reads back the host stored by buildProperties and aborts construction with a
	// RuntimeException on mismatch.
	if (settings.host != session.getProperty(MAIL_SMTP_HOST)) {
		throw new RuntimeException("Mail Session can't resolve SMTP Host: " + settings.host)
	}

	def buildProperties() = {
		val props = new Properties()

		setProperty(props, MAIL_SMTP_HOST, settings.host)
		setProperty(props, MAIL_SMTP_PORT, settings.port.toString)
		if (settings.hasAuth) {
			setProperty(props, MAIL_SMTP_AUTH, "true")
		}
		setProperty(props, MAIL_SMTP_CONNECTIONTIMEOUT, settings.connectionTimeout.toString)
		if (settings.TLSEnabled) {
			setProperty(props, MAIL_SMTP_STARTTLS_ENABLE, "true")
		}
		settings.optAuthMechanism foreach { authMechanism =>
			setProperty(props, MAIL_SMTP_AUTH_MECHANISMS, authMechanism)
		}
		if (settings.SSLEnabled) {
			setProperty(props, MAIL_SMTP_SOCKET_FACTORY_CLASS, SSL_FACTORY)
			// Fallback false stops JavaMail from retrying over a plain socket when the SSL
			// connection fails.
			setProperty(props, MAIL_SMTP_SOCKET_FACTORY_FALLBACK, "false")
		}
		if (settings.debug) {
			setProperty(props, "mail.debug", "true")
		}
		props
	}

	private def setProperty(props: Properties, key: String, value: String): Unit = {
		props.setProperty(key, value)
	}

	override protected def getEmptyMessage(): MimeMessage = {
		new MimeMessage(session)
	}

	/**
	 * Transport.send uses the message's own session, so msg should come from getEmptyMessage to
	 * carry these properties and credentials.
	 */
	override protected def send(msg: MimeMessage): Unit = {
		val from = new InternetAddress(settings.from)
		msg.addFrom(Array(from))
		Transport.send(msg)
	}

	/**
	 * Created on first use, when the session asks for credentials.
	 */
	object SMTPAuthenticator extends Authenticator {
		override def getPasswordAuthentication(): PasswordAuthentication = {
			new PasswordAuthentication(settings.user, settings.password)
		}
	}

}
