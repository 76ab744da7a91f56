package com.syvonix.lib.applet.rest.model

/**
 * Reply of runtime/privacy/setting/get, kept per applet: an optional custom privacy document, and
 * the text telling the user why the applet wants each kind of data.
 */
data class PrivacySetting(
    val appId: String = "",
    val customDocName: String? = null,
    val customDocUrl: String? = null,
    val userMessageType: UserMessageType? = null
) {

    data class UserMessageType(
        val userMes: String? = null,
        val locationMes: String? = null,
        val photoAlbum: String? = null,
        val addressBook: String? = null,
        val camera: String? = null,
        val microphone: String? = null,
        val bluetooth: String? = null
    )
}
