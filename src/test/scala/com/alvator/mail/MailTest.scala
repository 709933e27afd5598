/*
 * Tests the mail sending built by ElxMail. Most tests register a Config in Elixir, let it build a
 * fresh MailSender, and use debug mode, which writes each mail into its own folder instead of
 * sending it. The TestMail test runs the command-line program in a child JVM and checks its exit
 * code, output and written folder. The others cover recipient checks, loading a custom sender
 * class, attachment names, address-list parsing and encrypted SMTP credentials.
 */
package com.alvator.mail

import java.io.File
import java.nio.file.Files

import com.alvator.arch._
import com.alvator.mail.MailAPI.{Attachment, Mail2}
import com.typesafe.config.{Config, ConfigFactory}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * A custom sender named in config by its class name. It keeps only the last mail, in the
 * companion's field that all instances share, and always reports success.
 */
class RecordingSender extends MailSender {
  def send(mail: Mail2): LogMessage = {
    RecordingSender.last = Some(mail)
    LogMessage.None
  }
}

object RecordingSender {
  var last: Option[Mail2] = None
}

object MailTest {
  /**
   * Registers the config as TestMail does and asks Elixir for the sender.
   */
  def sender(config: Config): MailSender = {
    Elixir.registerInstance(config)
    Elixir.registerInstance[SystemConfig](new CustomSysConfig(config))
    Elixir.register[MailSender, ElxMail]
    Elixir.get[MailSender]
  }

  /**
   * more is spliced inside the elixir.mail block, so extra keys such as custom sit beside smtp and
   * debug.
   */
  def debugConfig(folder: File, more: String = ""): Config =
    ConfigFactory.parseString(s"""elixir.mail { smtp = debug, debug.folder = "${folder.getPath}"
 $more }""")
}

class MailTest {
  import MailTest._

  /**
   * Starts TestMail in a child JVM with this JVM's classpath and merges stderr into stdout. It
   * reads all the output before waitFor, so the child never blocks on a full pipe, and returns the
   * exit code and the output.
   */
  private def testMail(args: String*): (Int, String) = {
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val command = Seq(java, "-cp", System.getProperty("java.class.path"), "com.alvator.mail.TestMail") ++ args
    val process = new ProcessBuilder(command: _*).redirectErrorStream(true).start()
    val output = new String(process.getInputStream.readAllBytes)
    (process.waitFor(), output)
  }

  @Test def testMailSendsWithTheExampleConfig(): Unit = {
    val folder = new File("target/debug-mail")
    // Option covers a folder that does not exist yet, whose list gives null; the earlier entries
    // let the test find the single new folder.
    val before = Option(folder.list).toSet.flatten
    val (code, output) = testMail("mail.conf", "to@example.com")
    assertEquals(0, code, output)
    assertTrue(output.contains("Mail sent"), output)
    val written = folder.list.toSet -- before
    assertEquals(1, written.size)
    val text = Files.readString(new File(folder, written.head + "/mail.txt").toPath)
    assertTrue(text.contains("List(to@example.com)") && text.contains("Test Mail: "), text)

    val (usageCode, usage) = testMail("mail.conf")
    assertEquals(255, usageCode)
    assertTrue(usage.contains("Expected TestMail <config.conf> <to@example.com>"), usage)
    val (missingCode, missing) = testMail("missing.conf", "to@example.com")
    assertEquals(255, missingCode)
    assertTrue(missing.contains("Config file not found"), missing)
  }

  @Test def elxMailChecksRecipientsBeforeSending(): Unit = {
    val folder = Files.createTempDirectory("mail").toFile
    val mail = sender(debugConfig(folder))
    val noRecipients = LogMessage.Error("Mail not sent: No recipients")
    // A reply-to address alone does not count as a recipient.
    assertEquals(noRecipients, mail.send(Mail2(to = Nil, replyTo = List("reply@example.com"), subject = "s")))
    // Invalid addresses from both to and bcc must be named in the one Error.
    mail.send(Mail2(to = List("to@example.com", "bad@"), bcc = List("also bad@"), subject = "s")) match {
      case LogMessage.Error(msg) => assertTrue(msg.contains("bad@") && msg.contains("also bad@"), msg)
      case other => fail(s"Expected an Error, got $other")
    }
    // An empty folder shows that the checks ran before the debug sender wrote anything.
    assertEquals(0, folder.list.length)
  }

  @Test def elxMailLoadsTheCustomClassElseTheSmtpChoice(): Unit = {
    val folder = Files.createTempDirectory("mail").toFile
    val mail = Mail2(to = List("to@example.com"), subject = "custom")
    // The class named by custom is used in place of the smtp choice. A name that does not load
    // falls back to the debug sender, which writes one folder.
    assertEquals(LogMessage.None, sender(debugConfig(folder, "custom = com.alvator.mail.RecordingSender")).send(mail))
    assertEquals(Some(mail), RecordingSender.last)
    assertEquals(0, folder.list.length)
    assertEquals(LogMessage.None, sender(debugConfig(folder, "custom = com.alvator.mail.Missing")).send(mail))
    assertEquals(1, folder.list.length)
  }

  @Test def debugSenderWritesTheMailAndSafeAttachments(): Unit = {
    val folder = Files.createTempDirectory("mail").toFile
    // The second name would climb out of the mail's folder; the test expects it to be skipped
    // while a.txt is written.
    val attachments = List(Attachment("a.txt", "abc".getBytes, "text/plain"), Attachment("../x", "x".getBytes, "text/plain"))
    val mail = Mail2(to = List("to@example.com"), subject = "files", attachments = attachments)
    val debug = sender(debugConfig(folder))
    assertEquals(LogMessage.None, debug.send(mail))
    // The pattern fails unless exactly one folder was written.
    val Array(written) = folder.listFiles
    assertEquals(Set("mail.txt", "a.txt"), written.list.toSet)
    assertEquals("abc", Files.readString(new File(written, "a.txt").toPath))
    assertFalse(new File(folder, "x").exists)
    val first = DebugMailSender.lastMail().get
    assertEquals(mail, first.mail)
    debug.send(mail.copy(subject = "second"))
    // Each send raises the serial that DebugMailSender.lastMail reports by one.
    assertEquals(first.serial + 1, DebugMailSender.lastMail().get.serial)
    new File(folder, "taken").mkdir()
    // A folder name that is already taken gets a -1 suffix instead of being reused.
    val next = new DebugMailSender(debugConfig(folder).getConfig("elixir.mail.debug")).safeFolder("taken")
    assertEquals("taken-1", next.getName)
  }

  @Test def addressListsAreSplitAndChecked(): Unit = {
    val list = " a@example.com, ,bad@ "
    // Entries are trimmed and empty ones dropped. A list holding no addresses has none that are
    // invalid, so it validates.
    assertEquals(List("a@example.com", "bad@"), EmailAddressUtil.splitAddressList(list))
    assertEquals(List("bad@"), EmailAddressUtil.getInvalidEmailAddresses(list))
    assertFalse(EmailAddressUtil.validateEmailAddressList(list))
    assertTrue(EmailAddressUtil.validateEmailAddressList(" , "))
  }

  @Test def smtpCredentialsArePlainOrEncrypted(): Unit = {
    // Plain values come back trimmed. The enc: user goes through Crypt, so this test needs
    // ELIXIR_CRYPT_KEY set.
    val settings = new SMTPServerSettings(ConfigFactory.parseString(
      """host = h, port = 25, connectionTimeout = 1, from = "f@example.com", debug = false, tls = false, ssl = false,
        |authMechanism = "", user = "enc:xAB7Ed+Jg/kRfcjR0vvg+A==", password = " plain """".stripMargin))
    assertEquals("backend", settings.user)
    assertEquals("plain", settings.password)
  }
}
