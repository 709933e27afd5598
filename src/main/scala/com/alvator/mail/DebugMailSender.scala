/*
 * Writes each mail to a new timestamped subfolder of a configured directory instead of delivering
 * it, and keeps the most recent mail in a process-wide record. The constructor creates the base
 * folder. Each send records the mail and picks an unused subfolder through safeFolder. It then
 * writes the mail's text to mail.txt and writes each attachment beside it, unless the attachment's
 * name resolves outside that subfolder.
 */
package com.alvator.mail

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import com.alvator.arch._
import com.alvator.mail.MailAPI.Mail2
import com.typesafe.config.Config

/**
  * Writes the complete mail including attachments to a folder and creation from a config block
  */
class DebugMailSender(config: Config) extends MailSender with LoggingHelper2 {
  val folder = new File(config.getString("folder"))
  folder.mkdirs()
  log.info(s"Using DebugSMTP writing to ${folder.getAbsolutePath}")

  val formatter = DateTimeFormatter.ofPattern("yyyy-MMdd-HHmmss")

  def stop(): Unit = {}

  def send(mail: Mail2): LogMessage = {
    DebugMailSender.recordMail(mail)
    val ts = formatter.format(LocalDateTime.now)
    val output = safeFolder(ts)
    output.mkdirs()
    val file = new File(output, "mail.txt")
    import ARM._
    run { implicit arm =>
      val w = arm.manage(file.output.utf8)
      w.write(mail.toString)
      w.write("\n-- end --\n")
    }
    val base = output.getCanonicalFile
    mail.attachments foreach { a =>
      val af = new File(base, a.name).getCanonicalFile
      // Canonical paths collapse "..", so a name like "../x" escapes base and is skipped. A name
      // that resolves to base itself is skipped as well.
      if (af == base || !af.toPath.startsWith(base.toPath)) {
        log.warn(s"Attachment not written, name resolves outside ${output.getAbsolutePath}: ${a.name}")
      }
      else {
        import ARM._
        run { implicit arm =>
          val os = arm.manage(af.output)
          os.write(a.bytes.toArray)
        }
      }
    }
    log.info(s"sendMail contents written to ${output.getAbsolutePath}")
    LogMessage.None
  }

  /**
   * Adds -1, -2, … to the name until it finds one that doesn't exist yet. For prefix "p" it tries
   * p, then p-1, then p-2.
   */
  def safeFolder(prefix: String, test: Int = 0): File = {
    val name = if (test > 0) s"$prefix-$test" else prefix
    val file = new File(folder, name)
    if (file.exists) safeFolder(prefix, test + 1) else file
  }
}

object DebugMailSender {
  val NAME = "debug"

  final case class DebugMail(
    serial:Int,
    mail:Mail2
  )
  /**
   * The lock keeps the counter increment and the lastMail update together, so each serial is
   * unique. The first mail gets serial 1.
   */
  def recordMail(mail:Mail2):Unit = this.synchronized {
    _count += 1
    _lastMail = Some(DebugMail(_count, mail))
  }

  def lastMail():Option[DebugMail] = _lastMail

  private var _count = 0
  private var _lastMail:Option[DebugMail] = None
}
