package com.alvator.arch

/**
 * Closes what a block managed, last managed first, when the block ends.
 */
final class ARM {
  private var resources = List.empty[AutoCloseable]

  def manage[R <: AutoCloseable](resource: R): R = {
    resources = resource :: resources
    resource
  }
}

object ARM {
  def run[T](block: ARM => T): T = {
    val arm = new ARM
    try block(arm)
    finally arm.resources foreach (_.close())
  }
}
