/*
 * Open base type exposing a raw image's bytes as a read-only property.
 */
package app.transform

open class RawImage(val data: ByteArray, width: Int, height: Int, stride: Int) {

}
