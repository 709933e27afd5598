/*
 * Command-line check that sends one test mail to the address given as the second argument. It
 * parses the given config file with the application defaults as fallback, registers that config, a
 * SystemConfig and the MailSender-to-ElxMail binding with Elixir, and only then resolves the
 * sender. It prints "Mail sent" when send returns LogMessage.None, and prints the returned message
 * otherwise.
 */
package com.alvator.mail

import java.io.File

import com.alvator.arch._
import com.alvator.mail.MailAPI.Mail
import com.typesafe.config.ConfigFactory

object TestMail {
  def main(args: Array[String]): Unit = {
    // Exits with -1 before any setup on a wrong argument count or a missing file.
    if (args.length != 2) {
      println("Expected TestMail <config.conf> <to@example.com>")
      System.exit(-1)
    }

    val configFile = new File(args(0))
    if (!configFile.exists()) {
      println("Config file not found: " + configFile.getAbsolutePath)
      System.exit(-1)
    }

    val config = ConfigFactory.parseFile(configFile)
      .withFallback(ConfigFactory.load())
    Elixir.registerInstance(config)
    Elixir.registerInstance[SystemConfig](new CustomSysConfig(config))
    Elixir.register[MailSender, ElxMail]

    val to = List(args(1))
    val mail = Mail(
      to = to
      , subject = "Test Mail: " + new java.util.Date
      , message = "This is a TestMail"
    )

    Elixir.get[MailSender].send(mail) match {
      case LogMessage.None => println("Mail sent")
      case msg => println(msg)
    }

    System.exit(0)
  }
}
