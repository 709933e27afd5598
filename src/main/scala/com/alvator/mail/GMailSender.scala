/*
 * Sends mail over SMTP, logging in with an OAuth2 access token that it obtains from a token
 * endpoint using a configured refresh token. sendT first makes sure the cached token is still
 * valid, fetching and storing a new one when it has expired, and only then builds a MimeMessage
 * with recipients, body and attachments and sends it. Both steps return an Either, and the two
 * sides are merged into a single LogMessage. The token is held in a mutable field shared by all
 * calls, so sendMail relies on ensureValidAccessToken having run first.
 */
package com.alvator.mail

import java.util.Properties

import cats.data.EitherT
import com.alvator.arch.{HttpClientRequest, HttpClientResponse, LogMessage, LoggingHelper2, Path}
import com.typesafe.config.Config
import javax.activation.{DataHandler, DataSource}
import javax.mail.util.ByteArrayDataSource
import javax.mail.{Address, Message, Session}
import monix.eval.Task
import monix.execution.Scheduler
import javax.mail.internet._

import scala.concurrent.Await
import scala.concurrent.duration._

object GMailSender {
  // constants
  val NAME = "gmail"

  val UTF_8 = "utf-8"
  val MAIL_SMTP_AUTH = "mail.smtp.auth"
  val MAIL_SMTP_STARTTLS_ENABLE = "mail.smtp.starttls.enable"
  val MAIL_SMTP_AUTH_MECHANISMS = "mail.smtp.auth.mechanisms"
  val MAIL_SMTP_PORT = "mail.smtp.port"
  val MAIL_SMTP_HOST = "mail.smtp.host"
  val MAIL_SMTP_CONNECTIONTIMEOUT = "mail.smtp.connectiontimeout"
  val MAIL_SMTP_SOCKET_FACTORY_CLASS = "mail.smtp.socketFactory.class"
  val MAIL_SMTP_SOCKET_FACTORY_FALLBACK = "mail.smtp.socketFactory.fallback"

  // definitions
  final case class AccessToken(value: String, expires: Long)
  /**
   * Field names match the JSON keys of the token reply, because circe's automatic derivation
   * decodes by field name.
   */
  final case class Reply(access_token: String, expires_in: Long)
}

class GMailSender(gmailConfig: Config) extends MailSender with LoggingHelper2 {
  import GMailSender._

  implicit val executionContext: Scheduler = Scheduler.global
  private val host: String = gmailConfig.getString("host")
  private val port: Int = gmailConfig.getInt("port")
  private val debug: Boolean = gmailConfig.getBoolean("debug")
  private val oauth2Config: Config = gmailConfig.getConfig("oauth2")

  /**
   * Only tokenUrl is optional; a missing userName, clientId, clientSecret or refreshToken makes
   * getString throw while the sender is being constructed.
   */
  private val TOKEN_URL: String = if (oauth2Config.hasPath("tokenUrl")) oauth2Config.getString("tokenUrl") else "https://oauth2.googleapis.com/token"
  private val oauthUserName: String = oauth2Config.getString("userName")
  private val oauthClientId: String = oauth2Config.getString("clientId")
  private val oauthSecret: String = oauth2Config.getString("clientSecret")
  private val oauthRefreshToken: String = oauth2Config.getString("refreshToken")
  /**
   * The expiry of 0 is already in the past, so the first call to ensureValidAccessToken always
   * fetches a token.
   */
  private var accessToken: AccessToken = AccessToken("", 0)

  def send(mail: MailAPI.Mail2): LogMessage = {
    // Blocks the calling thread. If the send takes longer than 30 seconds, Await throws a
    // TimeoutException instead of returning a LogMessage.
    Await.result(sendT(mail).runToFuture, 30.seconds)
  }

  def sendT(mail: MailAPI.Mail2): Task[LogMessage] = {
    val ret = for {
      // EitherT short-circuits: if fetching the token yields a Left, sendMail never runs and that
      // warning is the result.
      _ <- EitherT(ensureValidAccessToken())
      msg <- EitherT(sendMail(mail))
    } yield msg
    // merge turns either side into a plain LogMessage, so a successful send returns
    // LogMessage.None.
    ret.value.map(_.merge)
  }

  def sendMail(mail: MailAPI.Mail2): Task[Either[LogMessage, LogMessage]] = {
    import mail._
    Task {
      try {
        val props = buildProperties()
        log.debug("Creating session")
        // No authenticator is given; the credentials are passed to transport.connect instead.
        val session = Session.getInstance(props, null)
        val msg = new MimeMessage(session)

        buildList(msg, to, Message.RecipientType.TO)
        buildList(msg, cc, Message.RecipientType.CC)
        buildList(msg, bcc, Message.RecipientType.BCC)
        msg.setReplyTo(ElxMail.buildAddresses(replyTo).toArray)
        msg.setSubject(mail.subject)
        val multipart = new MimeMultipart()
        setMessageBody(multipart, mail.message)
        addAttachments(multipart, mail.attachments)
        msg.setContent(multipart)
        log.debug("Creating transport")
        val t: Thread = Thread.currentThread
        val ccl = t.getContextClassLoader
        // temporarily use the session's class loader so the transport provider can be found
        try {
          t.setContextClassLoader(session.getClass.getClassLoader)
          val transport = session.getTransport("smtp")
          try {
            // The access token is used as the password, and the XOAUTH2 mechanism set in
            // buildProperties sends it as the OAuth2 bearer token.
            transport.connect(host, oauthUserName, accessToken.value)
            transport.sendMessage(msg, msg.getAllRecipients)
          } finally transport.close()
        } finally {
          t.setContextClassLoader(ccl)
        }

        log.debug("Finished")
        Right(LogMessage.None)
      } catch {
        // Any Exception from building or sending the message becomes a Left, so sendT still
        // completes with an error LogMessage.
        case ex: Exception => Left(LogMessage.ErrorEx(s"Error sending email: $ex", ex))
      }
    }
  }

  private def buildProperties(): Properties = {
    val props: Properties = new Properties()
    props.put(MAIL_SMTP_HOST, host)
    props.put(MAIL_SMTP_PORT, port.toString)
    props.put(MAIL_SMTP_AUTH, "true")
    props.put(MAIL_SMTP_STARTTLS_ENABLE, "true")
    props.put(MAIL_SMTP_AUTH_MECHANISMS, "XOAUTH2")
    props.setProperty("mail.debug", debug.toString)
    props
  }

  private def setMessageBody(multipart: MimeMultipart, content: String): Unit = {
    val message = new MimeBodyPart()
    val body = Option(content).getOrElse("")
    // A body that starts with "<" is sent as HTML. For example, "<p>Hi</p>" becomes text/html,
    // while "Hi <b>" stays plain text; a null body becomes empty plain text.
    if (body.startsWith("<")) message.setContent(body, "text/html; charset=utf-8")
    else message.setText(body, UTF_8)
    multipart.addBodyPart(message)
  }

  private def buildList(msg: Message, recipients: List[String], rType: Message.RecipientType): Unit = {
    val rs: List[Address] = ElxMail.buildAddresses(recipients)
    msg.setRecipients(rType, rs.toArray)
  }

  private def addAttachments(multipart: MimeMultipart, attachments: List[MailAPI.Attachment]) = {
    attachments.foreach { a =>
      // Only the text before the first "|" is used for the file name. For example, "docs/a.pdf|42"
      // gives "docs/a.pdf", which is then passed through Path(...).name.
      val idx = a.name.indexOf("|")
      val currFile = Path(if (idx >= 0) a.name.substring(0, idx) else a.name).name
      // Encodes non-ASCII file names as MIME words; passing null lets MimeUtility choose between B
      // and Q encoding.
      val attachmentName = MimeUtility.encodeText(currFile, UTF_8, null)
      val attachment = new MimeBodyPart();
      val source: DataSource = new ByteArrayDataSource(a.bytes.toArray, a.mimeType)
      attachment.setDataHandler(new DataHandler(source))
      attachment.setFileName(attachmentName)
      attachment.setContentID("<" + attachmentName + ">");
      multipart.addBodyPart(attachment)
    }
  }

  def ensureValidAccessToken(): Task[Either[LogMessage, AccessToken]] = {
    // The token counts as expired from the millisecond its expiry time is reached.
    if (System.currentTimeMillis() >= accessToken.expires)
      getAccessToken().map {
        case Left(msg) =>
          log.warn(s"Unable to get AccessToken: $msg")
          Left(LogMessage.Warn(s"Unable to get AccessToken: $msg"))
        case Right(at) =>
          accessToken = at
          Right(accessToken)
      }
    else Task.now(Right(accessToken))
  }

  private def getAccessToken(): Task[Either[String, AccessToken]] = {
    Task {
      val response: HttpClientResponse = HttpClientRequest.post(TOKEN_URL, getTokenFormData(), Map("Accept" -> "application/json;q=1.0"))
      // Only status 200 is parsed; every other status becomes a Left carrying the code.
      if (response.statusCode == 200) buildAccessToken(response.bodyUtf8)
      else {
        log.warn(s"Getting token from $TOKEN_URL returned ${response.statusCode}: ${response.bodyUtf8}")
        Left(s"getAccessToken returned a ${response.statusCode}")
      }
    }
  }

  private def getTokenFormData(): Map[String, String] = {
    Map(
      "client_id" -> oauthClientId,
      "client_secret" -> oauthSecret,
      "refresh_token" -> oauthRefreshToken,
      "grant_type" -> "refresh_token"
    )
  }

  private def buildAccessToken(body: String): Either[String, AccessToken] = {
    import io.circe.generic.auto._
    import io.circe.parser.decode
    val now = System.currentTimeMillis
    decode[Reply](body) match {
      // expires_in is in seconds and is converted to an absolute time in milliseconds. For
      // example, 3600 fetched at now=1000 gives an expiry of 3,601,000.
      case Right(reply) => Right(AccessToken(reply.access_token, now + reply.expires_in * 1000))
      case Left(err) =>
        log.error(s"Can't read json $body", err)
        Left(s"Can't read json [$body]")
    }
  }
}
