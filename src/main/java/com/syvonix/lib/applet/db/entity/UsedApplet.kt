package com.syvonix.lib.applet.db.entity

/** A record that a user opened an applet: when it was last used and how often. */
data class UsedApplet(
    val id: String,
    val timeLastUsed: Long,
    val numberUsed: Int,
    val userId: String?
)
