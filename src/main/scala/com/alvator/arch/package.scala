package com.alvator

import java.io._
import java.nio.charset.StandardCharsets.UTF_8

package object arch {

  implicit class FileOps(val file: File) extends AnyVal {
    def output: OutputStream = new FileOutputStream(file)
  }

  implicit class OutputStreamOps(val os: OutputStream) extends AnyVal {
    def utf8: Writer = new OutputStreamWriter(os, UTF_8)
  }

  implicit class InputStreamOps(val is: InputStream) extends AnyVal {
    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    def text: String =
      try new String(is.readAllBytes, UTF_8)
      finally is.close()
  }
}
