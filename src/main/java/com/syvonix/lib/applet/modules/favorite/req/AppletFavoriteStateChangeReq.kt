package com.syvonix.lib.applet.modules.favorite.req

import com.google.gson.annotations.SerializedName

/** Body of favorite/add and favorite/del: the applet and the user whose favourite it is. */
data class AppletFavoriteStateChangeReq(
    val appId: String,
    @SerializedName("currentUserId") val userId: String
)
