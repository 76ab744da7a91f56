package com.syvonix.lib.applet.modules.favorite.resp

/** Reply of favorite/state: whether the user has the applet among their favourites. */
data class AppletFavoriteStateResp(
    val isFavorite: Boolean = false
)
