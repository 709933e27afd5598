/*
 * Reads a Gmail mailbox over IMAPS using XOAUTH2 and exposes folder summaries and ranges of
 * messages as Monix Observables. Each public call first runs ensureValidAccessToken, which
 * exchanges the configured refresh token for an access token by posting a form to the token URL
 * when the cached token has expired. The call then opens a fresh store with that token, reads from
 * it and closes it. The cached token is a mutable field shared by all calls. A token reply other
 * than 200, undecodable JSON and exceptions while listing or reading are logged and give an empty
 * stream instead of an error.
 */
package com.alvator.imap

import java.util.Properties

import com.alvator.arch.{HttpClientRequest, LoggingHelper2}
import com.typesafe.config.Config
import javax.mail.{Session, Store}
import monix.execution.Scheduler
import monix.reactive.Observable
import io.circe.generic.auto._
import io.circe.parser.decode
import com.sun.mail.imap.IMAPFolder
import monix.eval.Task

import scala.util.Try

object GMailReceiver {

  /**
   * expires is the epoch millisecond time from which the token counts as expired.
   */
  final case class AccessToken(value: String, expires: Long)

  /**
   * Field names match the token endpoint's JSON keys for circe's automatic decoding, and
   * expires_in is in seconds.
   */
  final case class Reply(access_token: String, expires_in: Long)

  val NAME: String = "gmail"

  val UTF_8: String = "utf-8"
}

class GMailReceiver(gmailConfig: Config) extends IMapReceiver with LoggingHelper2 {

  import GMailReceiver._

  implicit val executionContext: Scheduler = monix.execution.Scheduler.global

  private val host = gmailConfig.getString("host")
  private val oauth2Config = gmailConfig.getConfig("oauth2")
  private val TOKEN_URL = if (oauth2Config.hasPath("tokenUrl")) oauth2Config.getString("tokenUrl") else "https://oauth2.googleapis.com/token"
  private val oauthUserName = oauth2Config.getString("userName")
  private val oauthClientId = oauth2Config.getString("clientId")
  private val oauthSecret = oauth2Config.getString("clientSecret")
  private val oauthRefreshToken = oauth2Config.getString("refreshToken")

  /**
   * Because expires starts at 0, the first check in ensureValidAccessToken always fetches a token.
   */
  private var accessToken = AccessToken("", 0L)

  override def folders: Observable[IMapReceiver.IMapFolder] =
    for {
      // If the token fetch fails, this stream is empty, so getFolders is never reached.
      _ <- ensureValidAccessToken()
      f <- getFolders
    } yield f

  def getFolders: Observable[IMapReceiver.IMapFolder] = {
    try {
      val store = getStore()
      try {
        // The "*" pattern lists folders at every depth, and the filter keeps only those that can
        // hold messages.
        val folders = store.getDefaultFolder.list("*")
        val fs: Array[IMapReceiver.IMapFolder] =
          folders
            .filter(IMapUtils.isMessageHolder)
            .flatMap {
              case f: IMAPFolder => Some(
                IMapReceiver.IMapFolder(
                  f.getFullName,
                  f.getMessageCount,
                  f.getUnreadMessageCount))
              case _ => None
            }
        // fs is fully built before the finally closes the store, so the counts are read while
        // still connected.
        Observable.fromIterable(fs)
      } finally store.close()
    } catch {
      case ex: Exception =>
        log.error(s"Error listing emails: $ex", ex)
        Observable.empty
    }
  }

  override def mails(folderName: String, start: Int, limit: Int): Observable[IMapReceiver.Mail] =
    for {
      _ <- ensureValidAccessToken()
      m <- getMails(folderName, start, limit)
    } yield m

  def getMails(folderName: String, start: Int, limit: Int): Observable[IMapReceiver.Mail] = {
    try {
      val store = getStore()
      try Try(store.getFolder(folderName)).toOption match {
        case Some(folder) =>
          folder.open(javax.mail.Folder.READ_ONLY)
          val from = math.max(1, start) // IMAP is 1 based
          // With start 0, limit 10 and 5 messages, from=1 and to=min(10,5)=5. With limit 0,
          // to=from, so one message is still read. With start 8 and 5 messages, to=5 is below
          // from, so the result is Nil.
          val to = math.min(math.max(from, (from + limit) - 1), folder.getMessageCount)
          val messages = if (from <= to) folder.getMessages(from, to).toList else Nil
          // Mails are built before the folder is closed, so message content is read while it is
          // still open.
          val reply = messages.map(IMapUtils.buildMail)
          folder.close(false)
          Observable.fromIterable(reply)

        // Try turns an exception from getFolder into this empty result.
        case None => Observable.empty
      } finally store.close()
    } catch {
      case ex: Exception =>
        log.error(s"Error reading emails from $folderName: $ex", ex)
        Observable.empty
    }
  }

  def ensureValidAccessToken(): Observable[AccessToken] = {

    // There is no safety margin, so a token is reused until the exact expiry millisecond.
    if (System.currentTimeMillis() >= accessToken.expires) {
      Observable.fromTask(getAccessToken())
        .flatMap {
          case Left(msg) =>
            log.warn(s"Unable to get AccessToken: $msg")
            Observable.empty

          case Right(at) =>
            accessToken = at
            Observable(accessToken)
        }
    }
    else {
      Observable(accessToken)
    }
  }

  def getStore(): Store = {

    // create properties field
    val props = new Properties()
    props.put("mail.imap.port", "993")
    props.put("mail.store.protocol", "imaps")
    props.put("mail.imap.ssl.enable", "true")
    props.put("mail.imap.auth.mechanisms", "XOAUTH2")

    // use the mail session's own class loader while obtaining the store, then restore the caller's
    val t = Thread.currentThread
    val ccl = t.getContextClassLoader
    try {
      val session = Session.getInstance(props)
      t.setContextClassLoader(session.getClass.getClassLoader)
      val store = session.getStore("imap")
      log.debug("Store obtained")
      // The access token is passed in the password position, which the XOAUTH2 mechanism set above
      // uses.
      store.connect(host, oauthUserName, accessToken.value)
      store
    } finally {
      t.setContextClassLoader(ccl)
    }
  }

  private def getAccessToken(): Task[Either[String, AccessToken]] =

    Task {
      val response = HttpClientRequest.post(
        TOKEN_URL,
        getTokenFormData(),
        Map[String, String]("Accept" -> "application/json;q=1.0"))

      // Only exactly 200 is treated as success.
      if (response.statusCode == 200) {
        buildAccessToken(response.bodyUtf8)
      }
      else {
        log.warn(s"Getting token from $TOKEN_URL returned ${response.statusCode}: ${response.bodyUtf8}")
        Left(s"getAccessToken returned a ${response.statusCode}")
      }
    }

  private def getTokenFormData() =
    Map(
      "client_id" -> oauthClientId,
      "client_secret" -> oauthSecret,
      "refresh_token" -> oauthRefreshToken,
      "grant_type" -> "refresh_token")

  private def buildAccessToken(body: String):Either[String, AccessToken] = {

    val now = System.currentTimeMillis()

    decode[Reply](body) match {
      case Right(reply) =>
        // For example, expires_in 3599 gives now + 3,599,000 ms, using the time taken before
        // decoding.
        Right(AccessToken(reply.access_token, now + (reply.expires_in * 1000L)))

      case Left(err) =>
        log.error(s"Can't read json $body", err)
        Left(s"Can't read json [$body]")
    }
  }
}
