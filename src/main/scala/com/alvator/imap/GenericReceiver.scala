/*
 * Reads an IMAP account described by a Typesafe Config block. folders lists every folder that can
 * hold messages, with its total and unread counts. mails fetches a numbered range of messages from
 * one folder as Mail values built by IMapUtils. Each call opens its own connection through
 * getStore and closes it before returning, so results are fully read into memory before they are
 * emitted. Any failure is logged and turned into an empty Observable.
 */
package com.alvator.imap

import java.util.Properties

import scala.util._

import com.typesafe.config._
import javax.mail._
import com.sun.mail.imap.IMAPFolder
import monix.reactive._

import com.alvator.arch._
import com.alvator.arch.Crypt._

class GenericReceiver(imapConfig: Config) extends IMapReceiver
                                             with LoggingHelper2 {
  import IMapUtils._
  import IMapReceiver._

  
  private val host: String = imapConfig.getString("host")
  private val port: Int = imapConfig.getInt("port")
  private val username: String = imapConfig.getString("username")
  /**
   * The configured password is passed through encPrefixDecrypt before use; all settings are read
   * once at construction, so a missing key fails when the receiver is built rather than on first
   * use.
   */
  private val password: String = encPrefixDecrypt(imapConfig.getString("password"))

  private val storeType: String = imapConfig.getString("store")

  def folders: Observable[IMapFolder] = {
    try {
      val store: Store = getStore()
      try {
        // The "*" pattern lists folders at every depth; only IMAPFolder instances that hold
        // messages are kept, and anything else is dropped.
        val all = store.getDefaultFolder.list("*")

        val fs = all.filter(isMessageHolder(_)).flatMap {
          case f: IMAPFolder => Some(IMapFolder(f.getFullName,
                                                f.getMessageCount,
                                                f.getUnreadMessageCount))
          case _ => None
        }
        Observable.fromIterable(fs)
      } finally store.close
    } catch {
      case ex: Exception =>
        log.error(s"Error listing emails: $ex", ex)
      Observable.empty
    }
  }

  def mails(folderName: String, start: Int, limit: Int): Observable[Mail] = {
    try {
      val store = getStore()
      try Try { store.getFolder(folderName) }.toOption match {
        case Some(folder) =>
          folder.open(Folder.READ_ONLY)

          val from = math.max(1, start)
          // Message numbers are 1-based and inclusive: start 0, limit 10 in a 25-message folder
          // gives 1 to 10, and start 20, limit 10 gives 20 to 25; a limit below 1 acts as 1, and a
          // start past the end makes from exceed to, giving an empty list.
          val to = math.min(math.max(from, from + limit - 1), folder.getMessageCount)

          val messages = if (from <= to) { folder.getMessages(from, to).toList }
          else List()
          val reply = messages.map(buildMail(_))

          folder.close(false)
          Observable.fromIterable(reply)
        case None => Observable.empty
      } finally store.close
    } catch {
      case ex: Exception =>
        log.error(s"Error reading emails from $folderName: $ex", ex)
      Observable.empty
    }
  }

  def getStore(): Store = {
    val props = new Properties()

    props.put("mail.imap.port", s"$port")
    props.put("mail.store.protocol", "imaps")
    props.put("mail.imap.ssl.enable", "true")

    val session = Session.getInstance(props)
    val store = session.getStore(storeType)

    log.debug(s"Store $storeType obtained")

    // The store type comes from the "store" setting, not from the mail.store.protocol property,
    // and the port is set only under the mail.imap prefix.
    store.connect(host, username, password)
    store
  }
}
