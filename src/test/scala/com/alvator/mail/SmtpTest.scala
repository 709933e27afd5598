/*
 * Sends real mails through ElxMail to a local GreenMail SMTP server, using mail.conf with its
 * ports and token URL pointed at the test servers. The external-server test checks recipients,
 * headers and parts, and that a wrong password throws. The gmail test checks that the access
 * token, got from the local token endpoint, is fetched only once, and that a revoked refresh token
 * gives a Warn.
 */
package com.alvator.mail

import java.io.File
import java.security.Security

import com.alvator.arch.LogMessage
import com.alvator.mail.MailAPI.{Attachment, Mail2}
import com.alvator.stubs.TokenEndpoint
import com.icegreen.greenmail.util.{DummySSLSocketFactory, GreenMail, ServerSetup}
import com.typesafe.config.{Config, ConfigFactory}
import jakarta.mail.Multipart
import jakarta.mail.internet.MimeMessage
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api._

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SmtpTest {
  /**
   * Plain SMTP on 4025, which the config below sets for both the external and the gmail settings.
   */
  private val greenMail = new GreenMail(new ServerSetup(4025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
  private val tokens = new TokenEndpoint(0, "backend-client", "client-secret", "refresh-token", "access-token")
  /**
   * The name's |7 suffix must be gone from the sent file name, and the bytes include 0 and -1 to
   * check a binary round trip.
   */
  private val report = Attachment("report.pdf|7", Array[Byte](1, 2, 3, 0, -1), "application/pdf")

  /**
   * The example config, pointed at this test's servers.
   */
  private def config(settings: String): Config = ConfigFactory.parseString(settings + s"""
    elixir.mail.external.port = 4025
    elixir.mail.gmail.port = 4025
    elixir.mail.gmail.oauth2.tokenUrl = "${tokens.url}"
    """).withFallback(ConfigFactory.parseFile(new File("mail.conf")))

  private def parts(message: MimeMessage): Multipart = message.getContent.asInstanceOf[Multipart]

  @BeforeAll def start(): Unit = {
    Security.setProperty("ssl.SocketFactory.provider", classOf[DummySSLSocketFactory].getName)
    greenMail.start()
    greenMail.setUser("backend@localhost", "backend", "secret")
    greenMail.setUser("gmail@localhost", "gmail", "access-token")
  }

  @AfterAll def stop(): Unit = {
    greenMail.stop()
    tokens.stop()
  }

  /**
   * Clears the mailboxes so each test counts only its own mails.
   */
  @BeforeEach def purge(): Unit = greenMail.purgeEmailFromAllMailboxes()

  @Test def smtpDeliversToEveryRecipient(): Unit = {
    val mail = Mail2(to = List("to@localhost"), cc = List("cc@localhost"), bcc = List("bcc@localhost"),
      replyTo = List("reply@localhost"), subject = "Report", message = "<p>Report</p>", attachments = List(report))
    assertEquals(LogMessage.None, MailTest.sender(config("elixir.mail.smtp = external")).send(mail))
    val received = greenMail.getReceivedMessages
    // GreenMail keeps one copy per recipient, so to, cc and bcc give three.
    assertEquals(3, received.length)
    assertEquals("backend@localhost", received.head.getFrom.head.toString)
    assertEquals("reply@localhost", received.head.getReplyTo.head.toString)
    val body = parts(received.head)
    assertTrue(body.getBodyPart(0).isMimeType("text/html"))
    assertEquals("<p>Report</p>", body.getBodyPart(0).getContent)
    assertEquals("report.pdf", body.getBodyPart(1).getFileName)
    assertArrayEquals(report.bytes, body.getBodyPart(1).getInputStream.readAllBytes)

    val wrongPassword = MailTest.sender(config("elixir.mail { smtp = external, external.password = wrong }"))
    // A refused login comes out as an exception, not as a LogMessage.
    assertThrows(classOf[javax.mail.AuthenticationFailedException], () => { wrongPassword.send(mail); () })
  }

  @Test def gmailSendsWithARefreshedToken(): Unit = {
    val mail = Mail2(to = List("to@localhost"), subject = "Through gmail", message = "Hello", attachments = List(report))
    val gmail = MailTest.sender(config("elixir.mail.smtp = gmail"))
    // The count is read after the sender is built, so the two sends together must cause exactly
    // one token exchange: the token is reused.
    val exchanges = tokens.exchanges.get
    assertEquals(LogMessage.None, gmail.send(mail))
    assertEquals(LogMessage.None, gmail.send(mail))
    assertEquals(exchanges + 1, tokens.exchanges.get)
    val received = greenMail.getReceivedMessages
    assertEquals(2, received.length)
    assertEquals("Through gmail", received.head.getSubject)
    assertEquals("Hello", parts(received.head).getBodyPart(0).getContent)
    assertEquals("report.pdf", parts(received.head).getBodyPart(1).getFileName)

    val refused = MailTest.sender(config("elixir.mail { smtp = gmail, gmail.oauth2.refreshToken = revoked }"))
    // A revoked refresh token yields a Warn and nothing is delivered, so the count stays at the
    // two earlier mails.
    assertTrue(refused.send(mail).isInstanceOf[LogMessage.Warn])
    assertEquals(2, greenMail.getReceivedMessages.length)
  }
}
