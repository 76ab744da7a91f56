/*
 * Response shape: a server address, a total count and a list of entries, each with user and app
 * ids, name, logo and creation time.
 */
package com.syvonix.lib.applet.modules.favorite.resp

data class FavoriteAppletListResp(
    val apiServer: String,
    val total: Int,
    val list: List<Data>
) {
    inner class Data(
        val currentUserId: String,
        val appId: String,
        val name: String,
        val logo: String,
        val create_time: Long
    )
}
