/*
 * Formats a non-null value by passing convert's result through the pattern in the default locale;
 * null gives an empty string.
 */
package app.format

import java.util.Locale

open class PatternFormatter<T>(private val pattern: String = "%s") : Formatter {

  override fun format(value: Any?): String {
    @Suppress("UNCHECKED_CAST")
    return if (value == null) "" else String.format(Locale.getDefault(), pattern, convert(value as T))
  }

  /**
   * The base version throws, so a subclass has to override it before any non-null value can be
   * formatted.
   */
  protected open fun convert(value: T): Any? {
    throw NullPointerException()
  }
}
