/*
 * Defines a mail-reading interface that streams folder summaries and paged mails as Monix
 * Observables, plus the immutable mail model whose parts are plain text, HTML or binary content.
 * The companion reads the "elixir.imap" section of a Config fetched from Elixir on first use, and
 * apply picks an implementation from each entry's "server" string. Content filenames pass through
 * opts, so blank names become None.
 */
package com.alvator.imap

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.typesafe.config.Config
import monix.reactive.Observable

import scala.jdk.CollectionConverters._

trait IMapReceiver {

  def folders: Observable[IMapReceiver.IMapFolder]
  def mails(folderName: String, start: Int, limit: Int): Observable[IMapReceiver.Mail]
}

object IMapReceiver extends LoggingHelper2 {

  final case class IMapFolder(name: String, messageCount: Int, unreadCount: Int)

  final case class Mail(msgNumber: Int, sent: Long, from: String, replyTo: List[String],
    to: List[String], cc: List[String], subject: String, content: List[MailContent])

  final case class Header(name: String, value: String)

  sealed trait MailContent {
    def contentType: String
    def optFilename: Option[String]
    def headers: List[Header]
  }

  final case class StringContent(filename: String, text: String, headers: List[Header]) extends MailContent {
    val contentType: String = "text/plain"
    def optFilename: Option[String] = opts(filename)
    /**
     * Keeps at most 100 characters of the text so large bodies don't flood log output.
     */
    override def toString: String = "StringContent(" + filename + "," + text.take(100) + ")"
  }

  final case class HtmlContent(filename: String, text: String, headers: List[Header]) extends MailContent {
    val contentType: String = "text/html"
    def optFilename: Option[String] = opts(filename)
    override def toString: String = "HtmlContent(" + filename + "," + text.take(100) + ")"
  }

  final case class BinaryContent(filename: String, contentType: String, content: Array[Byte], headers: List[Header]) extends MailContent {
    def optFilename: Option[String] = opts(filename)
    /**
     * Prints only the byte count, never the binary payload.
     */
    override def toString: String = "BinaryContent(" + filename + "," + contentType + ",<" + content.length + " bytes>)"
  }

  lazy val config: Config = Elixir.get[Config]

  def available: Set[String] =
    // The keys listed here are the names apply accepts.
    config.getObject("elixir.imap").keySet.asScala.toSet

  def apply(name: String): Option[IMapReceiver] = {
    // A name missing from config makes Typesafe Config throw here; None is returned only for an
    // unrecognised server value.
    val cfg = config.getConfig("elixir.imap." + name)
    cfg.getString("server") match {
      case "gmail" => Some(new GMailReceiver(cfg))
      case "generic" => Some(new GenericReceiver(cfg))
      case _ =>
        log.warn("Unknown IMapReceiver: " + name)
        None
    }
  }

  // === Utility functions
  def opts(s: String): Option[String] = {
    // For example, opts("  a.pdf ") gives Some("a.pdf"), while opts("   ") gives None.
    val trimmed = s.trim
    if (trimmed.nonEmpty) Some(trimmed) else None
  }
}
