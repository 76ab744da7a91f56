package app.websocket

/** Why a WebSocket closed: its close code and reason. */
data class SocketCloseEvent(val code: Int, val reason: String)
