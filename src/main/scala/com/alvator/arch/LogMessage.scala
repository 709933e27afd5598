package com.alvator.arch

/**
 * The result of an operation: None when it went well, else what stopped it.
 */
sealed trait LogMessage

object LogMessage {
  case object None extends LogMessage
  final case class Warn(msg: String) extends LogMessage
  final case class Error(msg: String) extends LogMessage
  final case class ErrorEx(msg: String, ex: Throwable) extends LogMessage

  /**
   * None when every item is None; a single message stays as it is, several become one Error that
   * lists them all.
   */
  def merge(messages: List[LogMessage]): LogMessage =
    messages.filterNot(_ == None) match {
      case Nil => None
      case one :: Nil => one
      case many => Error(many.mkString("; "))
    }
}
