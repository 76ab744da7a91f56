package app.codec

import android.util.Base64

/**
 * Decodes Base64 text, as a PEM certificate's body is written.
 */
fun String.decodeToByteArray(): ByteArray = Base64.decode(this, Base64.DEFAULT)
