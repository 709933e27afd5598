package com.alvator.stubs

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.atomic.AtomicInteger

import com.sun.net.httpserver.{HttpExchange, HttpServer}

/**
 * Stand-in for Google's OAuth2 token endpoint, on 127.0.0.1 only: a form POST with
 * grant_type=refresh_token and the client id, secret and refresh token it was started with gets
 * 200 and the access token it was started with; anything else gets 400 with an error body.
 */
class TokenEndpoint(port: Int, clientId: String, clientSecret: String, refreshToken: String, accessToken: String) {
  val exchanges = new AtomicInteger
  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/token", answer(_))
  server.start()

  def url: String = s"http://127.0.0.1:${server.getAddress.getPort}/token"

  def stop(): Unit = server.stop(0)

  private def answer(exchange: HttpExchange): Unit = {
    val form = new String(exchange.getRequestBody.readAllBytes, UTF_8).split("&").toList
      .map(_.split("=", 2).map(URLDecoder.decode(_, UTF_8))).collect { case Array(k, v) => k -> v }.toMap
    val expected = Map("client_id" -> clientId, "client_secret" -> clientSecret,
      "refresh_token" -> refreshToken, "grant_type" -> "refresh_token")
    // Every refused request gets 400 with invalid_grant in this stub, even one with a wrong client
    // id or secret. For that case Google's token endpoint answers invalid_client.
    val (status, body) =
      if (exchange.getRequestMethod == "POST" && expected.forall { case (k, v) => form.get(k).contains(v) }) {
        exchanges.incrementAndGet()
        200 -> s"""{"access_token": "$accessToken", "expires_in": 3600, "token_type": "Bearer"}"""
      }
      else 400 -> """{"error": "invalid_grant"}"""
    val bytes = body.getBytes(UTF_8)
    exchange.getResponseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }
}

object TokenEndpoint {
  def main(args: Array[String]): Unit = args match {
    case Array(port, clientId, clientSecret, refreshToken, accessToken) =>
      val endpoint = new TokenEndpoint(port.toInt, clientId, clientSecret, refreshToken, accessToken)
      println(s"Token endpoint at ${endpoint.url}")
    case _ =>
      println("Expected TokenEndpoint <port> <clientId> <clientSecret> <refreshToken> <accessToken>")
      System.exit(-1)
  }
}
