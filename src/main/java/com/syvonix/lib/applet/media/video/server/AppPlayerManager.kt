/*
 * Runs the media players of one app id and drives one foreground notification whose single button
 * toggles play and pause. obtainPlayer and removePlayer add and drop proxies in a list, and the
 * manager is removed from the binder once that list is empty. showNotification makes a player
 * current, builds the notification from the shared remoteViews, starts the service in the
 * foreground and registers ControlReceiver. updateNotification and dismissNotification act only
 * for that current player. The receiver turns broadcasts carrying this app id as their category
 * into pause or start calls on whichever player is current when the broadcast arrives.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import android.widget.RemoteViews
import app.ids.DrawableIds
import app.ids.LayoutIds
import app.ids.ViewIds
import app.pip.Player
import java.util.LinkedList

/**
 * @class  AppPlayerManager
 * 每个小程序对应一个实例，此对象管理该小程序内所有 player
 */
class AppPlayerManager(private val binder: PlayerServiceBinder, private val appId: String) {
    /**
     * Taken from the binder once; used as the Context for pending intents, the notification, the
     * system services and receiver registration.
     */
    private val service: PlayerService = binder.service
    /**
     * Player that owns the notification, or null when none is shown; update and dismiss calls from
     * any other player are ignored.
     */
    private var currentPlayer: MediaPlayerProxy? = null
    /**
     * Searched linearly by pageId and playerId in obtainPlayer.
     */
    private val players = LinkedList<MediaPlayerProxy>()

    private val channelId = "Media"
    private val channelName = "Media"
    private var notificationBuilder: Notification.Builder? = null

    /**
     * The appId category makes these broadcasts match only this manager's receiver, whose filter
     * adds the same category; the extra key reuses the action string and holds the command code.
     */
    private val pauseIntent: Intent = Intent(ACTION_REMOTE_CONTROL).addCategory(appId).putExtra(ACTION_REMOTE_CONTROL, CODE_PAUSE)
    private val playIntent: Intent = Intent(ACTION_REMOTE_CONTROL).addCategory(appId).putExtra(ACTION_REMOTE_CONTROL, CODE_PLAY)
    /**
     * Request codes 100 and 101 differ because PendingIntent matching ignores extras, so the pause
     * and play intents would otherwise resolve to the same PendingIntent.
     */
    private val pausePendingIntent = PendingIntent.getBroadcast(
        service, 100, pauseIntent,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from API 23, which is why it is added behind the version
            // check.
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
    )

    private val playPendingIntent = PendingIntent.getBroadcast(
        service, 101, playIntent,
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        }
    )

    private val pause = Notification.Action(DrawableIds.pause_notification, "Pause", pausePendingIntent)
    private val play = Notification.Action(DrawableIds.play_notification, "Play", playPendingIntent)

    private val receiver = ControlReceiver()

    /**
     * One RemoteViews is reused by every show and update, so the title and image set in
     * showNotification stay while updates change only the button.
     */
    private val remoteViews = RemoteViews(service.packageName, LayoutIds.media_notification)

    val context: Context
        get() = service

    /**
     * Returns the existing proxy for pageId and playerId; a new proxy is created only when none
     * matches.
     */
    fun obtainPlayer(pageId: Int, playerId: String): Player {
        val player: MediaPlayerProxy
        val old = players.firstOrNull { it.pageId == pageId && it.playerId == playerId }
        if (old == null) {
            player = MediaPlayerProxy(pageId, playerId, this)
            players.add(player)
        } else {
            player = old
        }
        return player
    }

    /**
     * Locks on the binder, the same monitor as its synchronized methods, so a manager cannot be
     * dropped while getPlayer is handing it out; a later getPlayer for this appId then creates a
     * fresh manager.
     */
    fun removePlayer(player: MediaPlayerProxy) {
        synchronized(binder) {
            players.remove(player)
            if (players.isEmpty()) {
                binder.removePlayerManager(appId)
            }
        }
    }

    fun dismissNotification(player: MediaPlayerProxy) {
        if (player != currentPlayer) {
            return
        }
        // Passing true also removes the notification; clearing the builder makes later
        // updateNotification calls do nothing until showNotification runs again.
        service.stopForeground(true)
        receiver.unregister()
        notificationBuilder = null
        currentPlayer = null
    }

    fun showNotification(player: MediaPlayerProxy, title: String?, image: Bitmap?) {
        // Taken unconditionally, so the last player to call this owns the notification.
        currentPlayer = player

        // The app icon resource serves as the small icon and as the fallback picture when no image
        // is given.
        val appIcon = service.packageManager.getApplicationInfo(service.packageName, 0).icon

        val notificationTitle = title ?: "No title"

        val bitmap = image ?: BitmapFactory.decodeResource(service.resources, appIcon)

        // On API 26 and later a channel is required; each call recreates the same "Media" channel
        // id, so the same channel is reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                channelName, NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)

            notificationBuilder = Notification.Builder(service, channelId)
        } else {
            notificationBuilder = Notification.Builder(service)
        }

        notificationBuilder?.setSmallIcon(appIcon)

        remoteViews.setTextViewText(ViewIds.title, notificationTitle)
        remoteViews.setImageViewBitmap(ViewIds.image, bitmap)

        // Sets the button before the content view is attached, so the built notification reflects
        // the player's state at this moment.
        updateControlButtons(player)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder?.setStyle(Notification.DecoratedCustomViewStyle())
            notificationBuilder?.setCustomContentView(remoteViews)
        } else {
            notificationBuilder?.setContent(remoteViews)
        }

        if (notificationBuilder != null) {
            val notification: Notification = notificationBuilder!!.build()
            // The id comes from appId, so each app keeps one notification id and repeated
            // startForeground calls replace it instead of adding another.
            service.startForeground(appId.hashCode(), notification)
        }
        // Registration is guarded inside the receiver, so showing again for another player does
        // not register twice.
        receiver.register()
    }

    fun updateNotification(player: MediaPlayerProxy) {
        if (player != currentPlayer) {
            return
        }

        // The builder is null until showNotification and after dismissNotification, so updates
        // outside that window do nothing.
        notificationBuilder?.let {
            updateControlButtons(player)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                it.setCustomContentView(remoteViews)
                it.setStyle(Notification.DecoratedCustomViewStyle())
            } else {
                it.setContent(remoteViews)
            }
            val notification = it.build()
            service.startForeground(appId.hashCode(), notification)
        }
    }

    // 状态 4 显示暂停按钮，状态 3、5、6、7 显示播放按钮
    private fun updateControlButtons(player: MediaPlayerProxy) {
        // Any state not listed leaves the button's icon and click intent unchanged.
        when (player.state) {
            4 -> {
                remoteViews.setImageViewResource(ViewIds.control, DrawableIds.pause_notification)
                remoteViews.setOnClickPendingIntent(ViewIds.control, pausePendingIntent)
            }
            3, 5, 6, 7 -> {
                remoteViews.setImageViewResource(ViewIds.control, DrawableIds.play_notification)
                remoteViews.setOnClickPendingIntent(ViewIds.control, playPendingIntent)
            }
        }
    }

    /**
     * The registered flag keeps register and unregister from running twice; unregistering a
     * receiver that is not registered throws.
     */
    private inner class ControlReceiver : BroadcastReceiver() {
        private var registered = false
        fun register() {
            if (registered) {
                return
            }
            val filter = IntentFilter(ACTION_REMOTE_CONTROL)
            filter.addCategory(appId)
            context.registerReceiver(this, filter)
            registered = true
        }

        fun unregister() {
            if (!registered) {
                return
            }
            context.unregisterReceiver(this)
            registered = false
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null) {
                return
            }
            // Reads the current player when the broadcast arrives, not when it was registered.
            val player = currentPlayer
            if (player == null || intent == null) {
                return
            }
            val action = intent.action
            if (action == null) {
                return
            }
            if (ACTION_REMOTE_CONTROL != action) {
                return
            }

            Log.v("AppPlayerManager", "onReceive CODE=${intent.getIntExtra(ACTION_REMOTE_CONTROL, 0)}")
            // A missing extra reads as 0, which matches neither code and is ignored.
            when (intent.getIntExtra(ACTION_REMOTE_CONTROL, 0)) {
                CODE_PAUSE -> player.pause()
                CODE_PLAY -> {
                    // State 6 calls startPlayback; every other state calls start.
                    if (player.state == 6) {
                        (player).startPlayback()
                    } else {
                        player.start()
                    }
                }
            }
        }

    }

    companion object {
        private const val ACTION_REMOTE_CONTROL = "com.syvonix.lib.applet.media.video.remote.ACTION_REMOTE_CONTROL"
        private const val CODE_PAUSE = 1
        private const val CODE_PLAY = 2
    }
}
