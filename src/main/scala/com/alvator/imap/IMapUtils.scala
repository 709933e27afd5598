/*
 * Turns JavaMail messages into the Mail and MailContent values returned by the receiver. buildMail
 * reads the envelope fields and hands the body to buildContent, which walks multiparts recursively
 * through buildBodyPart and flattens every leaf part into one list. Plain text and HTML leaves
 * become text content. Other MimeBodyPart leaves are read from their raw stream and decoded by
 * readImapBytes, which uses base64Decode and discards for base64. Any remaining parts are read by
 * readOtherBytes.
 */
package com.alvator.imap

import java.util.Base64

import scala.util._
import javax.mail.{Header => _, _}
import javax.mail.internet._

import com.alvator.arch._

import IMapReceiver._

object IMapUtils extends LoggingHelper2 {
  /**
   * Tests the HOLDS_MESSAGES bit of the type flags, so a folder that also holds subfolders still
   * counts.
   */
  def isMessageHolder(f: Folder): Boolean = {
    (f.getType & Folder.HOLDS_MESSAGES) != 0
  }

  def buildMail(msg: Message): Mail = {
    // Only the first sender is kept, and a missing or empty sender gives "<Unknown>".
    val from = Option(msg.getFrom).getOrElse(Array()).map(toAddress)
                          .toList.headOption.getOrElse("<Unknown>")
    // Missing reply-to, To or Cc headers give empty lists rather than null.
    val replyTo: List[String] = Option(msg.getReplyTo).getOrElse(Array()).
                                  map(toAddress).toList
    // A mail without a Date header gives 0.
    val sent = Option(msg.getSentDate).map(_.getTime).getOrElse(0L)
    val toList: List[String] =
      Option(msg.getRecipients(Message.RecipientType.TO)).getOrElse(Array())
        .map(toAddress).toList
    val ccList: List[String] =
      Option(msg.getRecipients(Message.RecipientType.CC)).getOrElse(Array())
        .map(toAddress).toList

    val content: List[MailContent] = buildContent(msg.getContent)

    Mail(msg.getMessageNumber, sent, from, replyTo, toList, ccList, msg.getSubject, content)
  }

  def toAddress(a: Address): String = a.toString

  def buildContent(value: AnyRef): List[MailContent] = {
    value match {
      case mp: Multipart =>
        (0 until mp.getCount).toList.flatMap { idx =>
          buildBodyPart(mp.getBodyPart(idx))
        }
      case bp: BodyPart => buildBodyPart(bp)
      // A top-level string body is treated as HTML only when it begins with "<"; it gets an empty
      // filename and no headers.
      case s: String if s.startsWith("<") =>
        List(HtmlContent("", s, List()))
      case s: String =>
        List(StringContent("", s, List()))
      // Any other content object is logged and contributes nothing, so the mail is still built.
      case x =>
        log.warn(s"Recived unexpected IMAP content: ${x.getClass}")
        List()
    }
  }

  def buildBodyPart(bp: BodyPart): List[MailContent] = {
    import scala.jdk.CollectionConverters._

    val filename = Option(bp.getFileName).getOrElse("")
    // A failure while reading headers gives an empty header list instead of failing the part.
    val headers = Try { 
      bp.getAllHeaders.asScala.toList.map(h => Header(h.getName, h.getValue))
    }.getOrElse(List())

    bp.getContent match {
      // Nested multiparts are flattened depth-first, and the container part's own filename and
      // headers are not kept.
      case mp: Multipart =>
        (0 until mp.getCount).toList.flatMap { idx =>
          buildBodyPart(mp.getBodyPart(idx))
        }
      case _ => 
        if (bp.isMimeType("text/plain")) {
          List(StringContent(filename, bp.getInputStream.text, headers))
        } else if (bp.isMimeType("text/html")) {
          List(HtmlContent(filename, bp.getInputStream.text, headers))
        } else bp match {
          case imap: MimeBodyPart => readImapBytes(imap, filename, headers)
          case _ => readOtherBytes(bp, filename, headers)
        }
    }
  }

  def readImapBytes(bp: MimeBodyPart,
                    filename: String,
                    headers: List[Header]): List[MailContent] = {
    val contentType: String = bp.getContentType
    val encoding: String = bp.getEncoding
    log.info(s"reading imap bytes from ${bp.getClass.getName}, size: ${bp.getSize} contentType: $contentType encoding: $encoding")
    
    val bytes = bp.getRawInputStream.readAllBytes
    // base64 is decoded here. Any other transfer encoding is decoded by MimeUtility, and an
    // unknown one is returned as raw bytes.
    val content = if (encoding != null && encoding.toLowerCase == "base64") {
      Try {
        // CR, LF and space bytes are stripped before decoding, and if decoding throws, the
        // undecoded raw bytes are kept.
        base64Decode(bytes.filterNot(discards))
      }.getOrElse(bytes)
    } else Try { MimeUtility.decode(new java.io.ByteArrayInputStream(bytes), encoding).readAllBytes }.getOrElse(bytes)

    log.info(s"Got ${content.length} bytes from imap body part")

    List(BinaryContent(filename, contentType, content, headers))
  }

  def base64Decode(bytes: Array[Byte]): Array[Byte] = {
    // The MIME decoder skips characters outside the base64 alphabet; if it throws, the basic
    // decoder is tried, and its exception reaches the Try in readImapBytes.
    Try {
      Base64.getMimeDecoder.decode(bytes)
    }.getOrElse {
      Base64.getDecoder.decode(bytes)
    }
  }

  /**
   * Matches carriage return (13), line feed (10) and space (32), the bytes removed from base64
   * input.
   */
  def discards(b: Byte): Boolean = {
    b match {
      case 13 => true
      case 10 => true
      case 32 => true
      case _ => false
    }
  }
    
  def readOtherBytes(bp: BodyPart,
                     filename: String,
                     headers: List[Header]): List[MailContent] = {

    log.info(s"reading bytes from ${bp.getClass.getName}, size: ${bp.getSize}")

    val contentType: String = bp.getContentType
    // The whole part is read into memory, and the content type is kept as the part reports it.
    val content: Array[Byte] = bp.getInputStream.readAllBytes

    log.info(s"Got ${content.size} bytes from body part")

    List(BinaryContent(filename, contentType, content, headers))
  }

}
