package com.alvator.arch

import org.slf4j.{Logger, LoggerFactory}

trait LoggingMixin {
  def log: Logger
}

/**
 * A logger named after the class or object that mixes it in.
 */
trait LoggingHelper2 extends LoggingMixin {
  @transient lazy val log: Logger = LoggerFactory.getLogger(getClass.getName.stripSuffix("$"))
}
