/*
 * Builds a MIME multipart message from a Mail2 value and passes it to a transport that subclasses
 * supply. send takes a fresh message from getEmptyMessage, and constructMail writes the
 * recipients, reply-to and subject into the message and the body and attachments into the
 * multipart. The multipart is then attached as content, transmitted through the protected
 * send(msg), and its size is logged through the log that the LoggingMixin self type provides. The
 * field setters are protected so subclasses can override how each part is written.
 */
package com.alvator.mail

import com.alvator.arch._
import com.alvator.mail.MailAPI._
import javax.activation.DataHandler
import javax.mail.Message.RecipientType
import javax.mail.internet._
import javax.mail.util.ByteArrayDataSource
import javax.mail.{Multipart, Message}

abstract class SMTPServerImpl extends MailSender {
  self: LoggingMixin =>

  val UTF_8 = "utf-8"

  def hostName: String

  def stop(): Unit

  /**
   * Returns LogMessage.None on completion; nothing here catches exceptions from building or
   * transmitting, so they reach the caller.
   */
  def send(mail: Mail2): LogMessage = {
    val msg = getEmptyMessage()
    val multipart = new MimeMultipart

    constructMail(mail, msg, multipart)
    // Set only after constructMail has added every body part, so the message carries the finished
    // multipart.
    msg.setContent(multipart)

    send(msg)
    // MimeMessage.getSize can report -1 when the size cannot be determined.
    log.info(msg.getSize + s" bytes sent through $hostName")

    LogMessage.None
  }

  private def constructMail(mail: Mail2, msg: MimeMessage, multipart: Multipart): Unit = {
    setToField(msg, mail.to)
    setCcField(msg, mail.cc)
    setBccField(msg, mail.bcc)

    setReplyTo(msg, mail.replyTo)
    setSubject(msg, mail.subject)
    setMessageBody(multipart, mail.message)

    // The body part is always added first, and attachments follow in list order.
    if (mail.attachments.nonEmpty)
      addAttachment(multipart, mail.attachments)
  }

  protected def getEmptyMessage(): MimeMessage

  protected def send(msg: MimeMessage): Unit

  protected def setToField(msg: MimeMessage, toList: List[String]): Unit = buildList(msg, toList, RecipientType.TO)

  protected def setCcField(msg: MimeMessage, ccList: List[String]): Unit = buildList(msg, ccList, RecipientType.CC)

  protected def setBccField(msg: MimeMessage, bccList: List[String]): Unit = buildList(msg, bccList, RecipientType.BCC)

  /**
   * Unlike buildList, this sets the header even when the address list is empty.
   */
  protected def setReplyTo(msg: MimeMessage, replyTo: List[String]): Unit = {
    msg.setReplyTo(ElxMail.buildAddresses(replyTo).toArray)
  }

  /**
   * A null subject becomes an empty string, encoded as UTF-8.
   */
  protected def setSubject(msg: MimeMessage, subject: String): Unit = msg.setSubject(Option(subject).getOrElse(""), UTF_8)

  protected def setMessageBody(multipart: Multipart, content: String): Unit = {
    val message = new MimeBodyPart
    val body = Option(content).getOrElse("")

    // HTML is detected only by a leading '<', so "<p>Hi</p>" goes as text/html but " <p>Hi</p>"
    // goes as plain text.
    if (body.startsWith("<"))
      message.setContent(body, "text/html; charset=utf-8")
    else
      message.setText(body, UTF_8)

    multipart.addBodyPart(message)
  }

  private def addAttachment(multipart: Multipart, attachments: List[Attachment]): Unit = {
    attachments.foreach { a =>
      // anything after a '|' in the name is not part of the file name
      val idx = a.name.indexOf("|")
      // For example "a.pdf|x" gives "a.pdf", which Path then reduces to its name.
      val currFile = Path(if (idx >= 0) a.name.substring(0, idx) else a.name).name
      // Non-ASCII names are encoded per RFC 2047 in UTF-8; passing null lets MimeUtility choose B
      // or Q encoding.
      val attachmentName = MimeUtility.encodeText(currFile, UTF_8, null)
      val attachment = new MimeBodyPart
      val source = new ByteArrayDataSource(a.bytes.toArray, a.mimeType)

      attachment.setDataHandler(new DataHandler(source))
      attachment.setFileName(attachmentName)
      // The Content-ID reuses the encoded file name, so two attachments with the same name get the
      // same ID.
      attachment.setContentID(s"<$attachmentName>")

      multipart.addBodyPart(attachment)
    }
  }

  /**
   * An empty address list leaves the header untouched.
   */
  private def buildList(msg: Message, recipients: List[String], rType: Message.RecipientType): Unit = {
    val addresses = ElxMail.buildAddresses(recipients)
    if (addresses.nonEmpty)
      msg.setRecipients(rType, addresses.toArray)
  }
}
