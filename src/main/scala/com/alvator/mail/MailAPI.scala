/*
 * Immutable mail value types: Mail2 extends Mail's fields with a reply-to list, and Mail converts
 * to it with that list empty.
 */
package com.alvator.mail

object MailAPI {
  final case class Mail(to: List[String],
                  cc: List[String] = List(),
                  bcc: List[String] = List(),
                  subject: String, message: String = "",
                  attachments: List[Attachment] = List())
  {
    def toMail2 = Mail2(to, cc, bcc, List(), subject, message, attachments)
  }

  final case class Mail2(to: List[String],
                   cc: List[String] = List(),
                   bcc: List[String] = List(),
                   replyTo: List[String] = List(),
                   subject: String, message: String = "",
                   attachments: List[Attachment] = List())

  final case class Attachment(name:String, bytes:Array[Byte], mimeType:String) {
    /**
     * Shows the byte count rather than the array, whose own string form is only a type-and-hash
     * reference.
     */
    override def toString: String = s"Attachment($name,[${bytes.length} bytes],$mimeType)"
  }
}
