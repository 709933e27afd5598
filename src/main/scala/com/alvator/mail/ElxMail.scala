/*
 * Turns raw address strings into InternetAddress lists, and provides a MailSender that checks a
 * mail's addresses before passing it to a delegate chosen from the "elixir.mail" config block. The
 * delegate is chosen once, at construction. It is either the class named by "custom", created with
 * its no-argument constructor, or the sender named by "smtp", configured from the sub-block of
 * that name. send returns a validation error without calling the delegate.
 */
package com.alvator.mail

import com.alvator.arch._
import MailAPI.Mail2
import javax.mail.Address
import javax.mail.internet.InternetAddress

import scala.util.{Failure, Success, Try}

/**
  * ElxMail factory and common utility functions (buildAddresses)
  */
object ElxMail extends LoggingHelper2 {

  def buildAddresses(names:List[String]):List[Address] = {
    // Entries are trimmed and blanks are dropped silently. Entries whose constructor throws are
    // logged and dropped.
    names map(_.trim) filter (_.nonEmpty) flatMap { recipient =>
      Try(new InternetAddress(recipient)) match {
        case Success(address) if address != null=>
          Some(address)
        case _ =>
          log.warn(s"Invalid email address: $recipient")
          None
      }
    }
  }

}

/**
  * Provides an implementation of MailSender based on the MailConfig instructions
  */
class ElxMail(sysConfig:SystemConfig) extends MailSender {
  private val mailConfig = sysConfig.config.getConfig("elixir.mail")

  /**
   * A missing or unreadable "custom" key becomes "", which selects SMTP.
   */
  private val custom = Try { mailConfig.getString("custom") }.toOption.getOrElse("")
  private val senderImpl = {
    if (custom.nonEmpty) loadCustom()
    else loadSMTP()
  }

  def loadCustom():MailSender = {
    import ElxMail._
    log.info(s"Loading custom MailSender: $custom")
    val classLoader = Thread.currentThread.getContextClassLoader
    Try {
      val mailClass = classLoader.loadClass(custom)
      mailClass.getDeclaredConstructor().newInstance()
    } match {
      // Any load failure, or a loaded instance that is not a MailSender, falls back to SMTP.
      case Success(ms:MailSender) =>
        ms
      case ex =>
        log.error(s"Can't load custom mail sender from $custom: $ex")
        log.warn(s"Mail setup proceeding with smtp")
        loadSMTP()
    }
  }

  def loadSMTP():MailSender = {
    val name = mailConfig.getString("smtp")
    // Names are matched case-insensitively, and any unmatched name gets ExternalSMTPServerImpl.
    // The sub-block is still looked up by the name exactly as written.
    val isDebug = DebugMailSender.NAME.equalsIgnoreCase(name)
    val chosenConfig = mailConfig.getConfig(name)
    if (isDebug) new DebugMailSender(chosenConfig)
    else if (GMailSender.NAME.equalsIgnoreCase(name)) new GMailSender(chosenConfig)
    else new ExternalSMTPServerImpl(chosenConfig)
  }

  def send(mail: Mail2):LogMessage = {
    // replyTo does not count as a recipient here, so a mail with only replyTo is rejected.
    val addressed = mail.to.nonEmpty || mail.cc.nonEmpty || mail.bcc.nonEmpty
    if (!addressed) LogMessage.Error("Mail not sent: No recipients")
    else {
      // replyTo is validated too. The mail is sent only if every address yields LogMessage.None.
      // Otherwise the merged errors are returned.
      val message = LogMessage.merge((mail.to ++ mail.cc ++ mail.bcc ++ mail.replyTo) map validate)
      message match {
        case LogMessage.None  =>
          senderImpl.send(mail)
        case x =>
          x
      }
    }
  }

  private def validate(email:String):LogMessage = {
    Try { new InternetAddress(email) } match {
      case Success(_) => LogMessage.None
      case Failure(ex) =>
        LogMessage.Error(s"Invalid email address: $email ($ex)")
    }
  }
}
