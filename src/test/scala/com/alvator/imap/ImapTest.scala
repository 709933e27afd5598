/*
 * Runs IMapReceiver against three local GreenMail IMAPS servers and a local token endpoint, all
 * started once because of the per-class lifecycle. start delivers fixed mails and registers in
 * Elixir a Config whose test entries override mail.conf, and IMapReceiver(name) builds receivers
 * from that Config. Each test collects a receiver's folders and mails Observables into lists and
 * checks them. Failures must come back as empty lists.
 */
package com.alvator.imap

import java.io.{ByteArrayInputStream, File}
import java.security.Security

import com.alvator.arch.Elixir
import com.alvator.imap.IMapReceiver._
import com.alvator.stubs.TokenEndpoint
import com.icegreen.greenmail.user.GreenMailUser
import com.icegreen.greenmail.util.{DummySSLSocketFactory, GreenMail, GreenMailUtil, ServerSetup}
import com.typesafe.config.ConfigFactory
import javax.mail.{Session, Store}
import javax.mail.internet.MimeMessage
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api._

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ImapTest {
  private def imaps(port: Int) = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS))
  /**
   * The pattern names each server, while servers keeps all three so they can be started and
   * stopped together.
   */
  private val servers @ List(inboxServer, otherServer, gmailServer) = List(imaps(4993), imaps(5993), imaps(993))
  /**
   * Port 0 lets the system pick a free port, which url reports. The gmail user below has the
   * endpoint's access token as its password.
   */
  private val tokens = new TokenEndpoint(0, "backend-client", "client-secret", "refresh-token", "access-token")

  private def mail(subject: String, contentType: String, body: String): String =
    // stripMargin leaves LF line ends, and the replace turns them into CRLF as mail headers
    // require; a multipart body passed in is converted too, because it is interpolated before the
    // replace.
    s"""From: sender@localhost
       |To: backend@localhost
       |Subject: $subject
       |Date: Mon, 14 Dec 2026 10:00:00 +0000
       |MIME-Version: 1.0
       |Content-Type: $contentType
       |
       |$body
       |""".stripMargin.replace("\n", "\r\n")

  private def deliver(user: GreenMailUser, text: String): Unit = user.deliver(GreenMailUtil.newMimeMessage(text))

  /**
   * Runs the Observable to completion on the calling thread and gathers every item.
   */
  private def list[T](items: Observable[T]): List[T] = items.toListL.runSyncUnsafe()

  /**
   * stores is by-name, so it is read only after both calls have recorded theirs. Each call must
   * open its own store and leave it disconnected, and the window 1..1 must hold exactly one mail.
   */
  private def assertStoresClosed(receiver: IMapReceiver, stores: => List[Store]): Unit = {
    assertEquals(1, list(receiver.folders).size)
    assertEquals(1, list(receiver.mails("INBOX", 1, 1)).size)
    assertEquals(List(false, false), stores.map(_.isConnected))
  }

  @BeforeAll def start(): Unit = {
    // Makes the default SSL socket factory one that accepts GreenMail's self-signed certificate;
    // it must be set before any SSL socket is created.
    Security.setProperty("ssl.SocketFactory.provider", classOf[DummySSLSocketFactory].getName)
    servers.foreach(_.start())
    val backend = inboxServer.setUser("backend@localhost", "backend", "secret")
    deliver(backend, mail("First", "text/plain", "one"))
    // Drops the From header, which the window test then expects to read as "<Unknown>".
    deliver(backend, mail("Second", "text/html", "<p>two</p>").replace("From: sender@localhost\r\n", ""))
    // Plain text, HTML and a base64 PDF attachment, expected back in that order as StringContent,
    // HtmlContent and BinaryContent.
    deliver(backend, mail("Third", "multipart/mixed; boundary=part",
      """--part
        |Content-Type: text/plain
        |
        |plain text
        |--part
        |Content-Type: text/html
        |
        |<p>html text</p>
        |--part
        |Content-Type: application/pdf; name=report.pdf
        |Content-Disposition: attachment; filename=report.pdf
        |Content-Transfer-Encoding: base64
        |
        |AAECAw==
        |--part--""".stripMargin))
    deliver(otherServer.setUser("other@localhost", "other", "secret2"), mail("Other", "text/plain", "other"))
    deliver(gmailServer.setUser("gmail@localhost", "gmail", "access-token"), mail("Gmail", "text/plain", "gmail"))

    val receiver = """server = generic, host = "127.0.0.1", store = imap"""
    // Leaves the oauth2 block open; gmail-refused below adds its refreshToken and then closes the
    // block, so revoked lands inside oauth2.
    val gmail = s"""server = gmail, host = "127.0.0.1", oauth2 { userName = gmail, clientId = backend-client,
      clientSecret = client-secret, tokenUrl = "${tokens.url}" """
    // Entries given here win over mail.conf, because mail.conf is only the fallback. pop names a
    // server kind for which no receiver is built.
    Elixir.registerInstance(ConfigFactory.parseString(s"""elixir.imap {
      inbox.port = 4993
      other { $receiver, port = 5993, username = other, password = "enc:n/VKE4DAqpjU4R+xZaZg2Q==" }
      wrong-password { $receiver, port = 4993, username = backend, password = wrong }
      gmail-inbox.oauth2.tokenUrl = "${tokens.url}"
      gmail-refused { $gmail, refreshToken = revoked } }
      pop.server = pop
    }""").withFallback(ConfigFactory.parseFile(new File("mail.conf"))))
  }

  @AfterAll def stop(): Unit = {
    servers.foreach(_.stop())
    tokens.stop()
  }

  @Test def genericReceiverReadsFoldersAndAWindowOfMails(): Unit = {
    val inbox = IMapReceiver("inbox").get
    assertEquals(List(IMapFolder("INBOX", 3, 3)), list(inbox.folders))
    // Messages 2 to 5 of three yield only 2 and 3: the window is clipped to the folder's size.
    val window = list(inbox.mails("INBOX", 2, 5))
    assertEquals(List(2, 3), window.map(_.msgNumber))
    assertEquals(List("<Unknown>", "sender@localhost"), window.map(_.from))
    assertEquals(List(HtmlContent("", "<p>two</p>", Nil)), window.head.content)
    window(1).content match {
      case List(StringContent("", "plain text", _), HtmlContent("", "<p>html text</p>", _), binary: BinaryContent) =>
        assertEquals(Some("report.pdf"), binary.optFilename)
        assertArrayEquals(Array[Byte](0, 1, 2, 3), binary.content)
      case other => fail(s"Unexpected parts $other")
    }
    // An unknown folder gives an empty list, not an error.
    assertEquals(Nil, list(inbox.mails("Missing", 1, 5)))
    val undated = mail("Undated", "text/plain", "no date").replace("Date: Mon, 14 Dec 2026 10:00:00 +0000\r\n", "")
    // The ascription picks the MimeMessage(Session, InputStream) constructor. A mail with no Date
    // header gets sent = 0.
    assertEquals(0L, IMapUtils.buildMail(new MimeMessage(null: Session, new ByteArrayInputStream(undated.getBytes))).sent)
    var stores = List[Store]()
    // The anonymous subclass records every store the receiver opens, so assertStoresClosed can
    // check that each one was disconnected.
    assertStoresClosed(new GenericReceiver(IMapReceiver.config.getConfig("elixir.imap.inbox")) {
      override def getStore(): Store = { stores ::= super.getStore(); stores.head }
    }, stores)
  }

  @Test def genericReceiversUseTheirOwnServerAndCredentials(): Unit = {
    assertEquals(3, list(IMapReceiver("inbox").get.folders).head.messageCount)
    assertEquals(List(IMapFolder("INBOX", 1, 1)), list(IMapReceiver("other").get.folders))
    val wrongPassword = IMapReceiver("wrong-password").get
    // A failed login also shows up as empty results rather than an exception.
    assertEquals(Nil, list(wrongPassword.folders))
    assertEquals(Nil, list(wrongPassword.mails("INBOX", 1, 5)))
  }

  @Test def gmailReceiverReadsWithAnAccessToken(): Unit = {
    // gmail-inbox comes mostly from mail.conf; the test only points its token URL at the local
    // endpoint.
    val gmail = IMapReceiver("gmail-inbox").get
    assertEquals(List(IMapFolder("INBOX", 1, 1)), list(gmail.folders))
    assertEquals(List("Gmail"), list(gmail.mails("INBOX", 1, 5)).map(_.subject))
    var stores = List[Store]()
    assertStoresClosed(new GMailReceiver(IMapReceiver.config.getConfig("elixir.imap.gmail-inbox")) {
      override def getStore(): Store = { stores ::= super.getStore(); stores.head }
    }, stores)
    // The endpoint answers the revoked refresh token with 400, and the receiver then yields
    // nothing.
    val refused = IMapReceiver("gmail-refused").get
    assertEquals(Nil, list(refused.folders))
    assertEquals(Nil, list(refused.mails("INBOX", 1, 5)))
  }

  @Test def receiversAreNamedByConfig(): Unit = {
    // Every key under elixir.imap is listed, even pop, for which IMapReceiver gives None.
    assertEquals(Set("inbox", "other", "wrong-password", "gmail-inbox", "gmail-refused", "pop"), IMapReceiver.available)
    assertEquals(None, IMapReceiver("pop"))
  }
}
