package app.favorite.model

/** Whether the user userId has the applet appId among their favourites, as last known. */
data class FavoriteEntry(val userId: String, val appId: String, val isFavorite: Boolean)
