/*
 * Sends a form-encoded POST through one HttpClient, which is shared and built on first use. It
 * blocks until the response arrives and returns the status and the raw body bytes without checking
 * the status; bodyUtf8 decodes those bytes anew on each call.
 */
package com.alvator.arch

import java.net.URI
import java.net.URLEncoder.encode
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets.UTF_8

final case class HttpClientResponse(statusCode: Int, body: Array[Byte]) {
  def bodyUtf8: String = new String(body, UTF_8)
}

object HttpClientRequest {
  private lazy val client = HttpClient.newHttpClient()

  /**
   * Posts the fields form-encoded (application/x-www-form-urlencoded) with the given headers.
   */
  def post(url: String, formFields: Map[String, String], headers: Map[String, String]): HttpClientResponse = {
    val form = formFields.map { case (k, v) => encode(k, UTF_8) + "=" + encode(v, UTF_8) }.mkString("&")
    val request = HttpRequest.newBuilder(URI.create(url))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form))
    // Extra headers are added after Content-Type, so a caller who passes Content-Type adds a
    // second value rather than replacing the first.
    headers foreach { case (k, v) => request.header(k, v) }
    val response = client.send(request.build, HttpResponse.BodyHandlers.ofByteArray)
    HttpClientResponse(response.statusCode, response.body)
  }
}
