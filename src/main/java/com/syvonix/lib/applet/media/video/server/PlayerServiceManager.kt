/*
 * Binds to PlayerService and keeps a registry of PlayerContext objects keyed by app id, page id
 * and player id. Every call to the remote manager goes through withService: it runs at once while
 * the binder is alive, otherwise it is queued in pendingTasks, and the first queued call binds and
 * starts the service. onServiceConnected publishes the manager and then drains the queue.
 * createPlayerContext must run for a key before obtainPlayerContext, because it reserves the map
 * entry. Binder death clears the registry and the service on the main thread.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.display.CollectionUtils
import app.display.currentAppId
import app.pip.Player
import app.pip.PlayerEnv
import app.pip.PlayerManager
import app.player.context.PlayerContext
import app.util.MainThread
import app.util.StorageUtil
import com.syvonix.lib.applet.client.FinAppTrace
import java.util.HashMap
import java.util.LinkedList

object PlayerServiceManager {
    /**
     * Null until connected and again after binder death.
     */
    private var service: PlayerManager? = null
    private val deathRecipient = ServiceDeathRecipient
    /**
     * Runs in insertion order when the connection arrives.
     */
    private val pendingTasks = LinkedList<Runnable>()
    private val players = HashMap<Key, Wrapper>()

    /**
     * Asks for the player under the caller's current app id and sets its source to the image
     * loader path each time before handing it on.
     */
    private fun withPlayer(context: Context, pageId: Int, playerId: String, onPlayer: ((Player) -> Unit)) {
        withService(context) { service ->
            val player = service.getPlayer(context.currentAppId(), pageId, playerId)
            player.setSource(PlayerEnv(StorageUtil.getImageLoaderPath(context)))
            onPlayer.invoke(player)
        }
    }

    private fun withService(context: Context, onService: ((PlayerManager) -> Unit)) {
        if (isServiceConnected()) {
            onService.invoke(service!!)
        } else if (hasPendingTasks()) {
            pendingTasks.add(Runnable { onService.invoke(service!!) })
        } else {
            val intent = Intent(context.applicationContext, PlayerService::class.java)
            context.applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            // Starting the service as well as binding keeps it running even after clients unbind.
            context.applicationContext.startService(intent)
            pendingTasks.add(Runnable { onService.invoke(service!!) })
        }
    }

    fun createPlayerContext(
        context: Context,
        pageId: Int,
        playerId: String,
        sourceMd5: String?,
        oldPlayerContext: PlayerContext?,
        onGet: ((PlayerContext) -> Unit)
    ) {
        val key = Key(context.currentAppId(), pageId, playerId)
        val oldPlayer = players[key]

        if (oldPlayer == null) {
            // An empty wrapper is stored before any async work, so repeat calls and
            // obtainPlayerContext see the key while the player is still being made.
            players[key] = Wrapper()
            if (oldPlayerContext != null && oldPlayerContext.isBackgroundPaused() && sourceMd5 == oldPlayerContext.getSourceMd5()) {
                /* 复用后台暂停且播放源相同的旧播放器 */
                players[key]?.player = oldPlayerContext
                // The reused context is dropped from its old key without being released, then
                // given the new page id and player id and put into restore mode.
                val oldKey = Key(context.currentAppId(), oldPlayerContext.resolvePlayerIndex(), oldPlayerContext.getPlayerId())
                players.remove(oldKey)
                oldPlayerContext.clearVideoPlayer()
                oldPlayerContext.setSavedPlayerIndex(pageId)
                oldPlayerContext.setSavedPlayerId(playerId)
                oldPlayerContext.setRestoreMode(true)
                onGet(oldPlayerContext)
            } else {
                withPlayer(context, pageId, playerId) { player ->
                    val playerContext = PlayerContext(context, player)
                    // If the key was released in the meantime, no entry is stored, but onGet is
                    // still called.
                    players[key]?.player = playerContext
                    onGet(playerContext)
                }
            }
        } else {
            // An entry whose player is still pending returns here without calling onGet.
            val playerContext = oldPlayer.player ?: return
            onGet(playerContext)
        }
    }

    fun releasePlayerContext(appId: String, pageId: Int, playerId: String) {
        players.remove(Key(appId, pageId, playerId))?.release()
    }


    fun obtainPlayerContext(
        appId: String,
        pageId: Int,
        playerId: String,
        onGet: ((PlayerContext) -> Unit)
    ) {
        val key = Key(appId, pageId, playerId)
        val wrapper = players[key]
        if (wrapper == null) {
            FinAppTrace.d("PlayerServiceManager", "You need call createPlayerContext before obtainPlayerContext")
            return
        }
        // Queued tasks run only in onServiceConnected and read the map then; a missing context at
        // that point skips onGet.
        if (wrapper.player == null) {
            pendingTasks.add(Runnable {
                val player = getPlayerContext(appId, pageId, playerId) ?: return@Runnable
                onGet(player)
            })
        } else {
            val player = getPlayerContext(appId, pageId, playerId) ?: return
            onGet(player)
        }
    }

    fun isServiceConnected(): Boolean {
        // False both before connection and once the remote process has died.
        return service?.asBinder()?.isBinderAlive == true
    }

    internal object ServiceDeathRecipient : IBinder.DeathRecipient {
        override fun binderDied() {
            // Posted to the main thread; contexts are dropped without release, and because service
            // becomes null the next withService binds again.
            MainThread.getMainHandler2().post {
                players.clear()
                service = null
            }
        }
    }


    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val mediaPlayerService = PlayerManager.Stub.asInterface(binder)
            try {
                // A failed link is only logged; the service is still published.
                mediaPlayerService.asBinder().linkToDeath(deathRecipient, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Assigned before the queue is drained, because each queued task dereferences service
            // with !!.
            service = mediaPlayerService
            CollectionUtils.forEach(pendingTasks) { it.run() }
            pendingTasks.clear()
        }

        // Nothing is done here; state is reset only by ServiceDeathRecipient.
        override fun onServiceDisconnected(name: ComponentName) {
        }
    }


    fun getPlayerContext(appId: String, pageId: Int, playerId: String): PlayerContext? {
        val key = Key(appId, pageId, playerId)
        return players[key]?.player
    }

    /**
     * Equal only when all three fields match; for example, with appId hash h, pageId 2 and
     * playerId hash p, hashCode is 31 * (31 * h + 2) + p.
     */
    private class Key(private val appId: String, private val pageId: Int, private val playerId: String) {
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other?.javaClass != Key::class.java) {
                return false
            }

            other as Key

            if (appId != other.appId) {
                return false
            }
            if (pageId != other.pageId) {
                return false
            }
            if (playerId != other.playerId) {
                return false
            }

            return true
        }

        override fun hashCode(): Int {
            var result = appId.hashCode()
            result = 31 * result + pageId
            result = 31 * result + playerId.hashCode()
            return result
        }

        override fun toString(): String {
            return "Key(appId=$appId, pageId=$pageId, playerId=$playerId)"
        }
    }

    /**
     * A null player means creation is pending or the wrapper has been released.
     */
    private class Wrapper(var player: PlayerContext? = null) {

        fun release() {
            player?.release()
            player = null
        }

        override fun equals(other: Any?): Boolean {
            return this === other || other is Wrapper && player == other.player
        }

        override fun hashCode(): Int {
            return player?.hashCode() ?: 0
        }

        override fun toString(): String {
            return "Wrapper(player=$player)"
        }
    }

    private fun hasPendingTasks(): Boolean = pendingTasks.isNotEmpty()
}
