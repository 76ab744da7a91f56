/*
 * Declares a single conversion from any value, including null, to display text.
 */
package app.format

interface Formatter {
  fun format(value: Any?): String
}
