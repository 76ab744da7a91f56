package com.syvonix.lib.applet.rest.model

/**
 * One key/value the gray-release rules of the store server can match on, e.g. the network type
 * or the phone model. The host adds its own through IAppletHandler.getGrayAppletVersionConfigs.
 */
data class GrayAppletVersionConfig(
    val key: String,
    val value: Any
)
