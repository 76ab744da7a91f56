package com.syvonix.lib.applet.media.video.server

import android.os.IBinder
import app.pip.Player
import app.pip.PlayerManager
import java.util.HashMap

/**
 * @Description  二进制接口
 */
class PlayerServiceBinder(val service: PlayerService) : PlayerManager.Stub() {
    private val deathRecipient = NoOpDeathRecipient
    /**
     * Holds one AppPlayerManager per appId.
     */
    private val players = HashMap<String, AppPlayerManager>()

    init {
        linkToDeath(deathRecipient, 0)
    }

    /**
     * getPlayer can arrive on several binder threads at once; the lock ensures an appId gets only
     * one manager.
     */
    @Synchronized
    private fun getOrCreateManager(appId: String): AppPlayerManager {
        var manager = players[appId]
        if (manager == null) {
            manager = AppPlayerManager(this, appId)
            players[appId] = manager
        }
        return manager
    }

    /**
     * Called by AppPlayerManager once its last player has been removed.
     */
    @Synchronized
    fun removePlayerManager(appId: String) {
        // 若 manager 中已无 player，则移除 manager
        players.remove(appId)
    }

    override fun getPlayer(appId: String, pageId: Int, playerId: String): Player {
        // Under the same lock as removePlayerManager, so a manager is not removed between being
        // handed out and getting its player.
        return synchronized(this) { getOrCreateManager(appId).obtainPlayer(pageId, playerId) }
    }

    private object NoOpDeathRecipient : IBinder.DeathRecipient {
        override fun binderDied() {}
    }

}
