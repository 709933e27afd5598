/*
 * Implementers supply only the Mail2 send; Mail sends are converted first.
 */
package com.alvator.mail

import com.alvator.arch.LogMessage
import com.alvator.mail.MailAPI.{Mail, Mail2}

trait MailSender {
  def send(mail:Mail):LogMessage = send(mail.toMail2)
  def send(mail:Mail2):LogMessage
}
