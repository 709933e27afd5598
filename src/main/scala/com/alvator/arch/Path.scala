package com.alvator.arch

final case class Path(path: String) {
  /**
   * The last segment, after the last '/' or '\'.
   */
  def name: String = path.substring(math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1)
}
