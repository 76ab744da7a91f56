package app.bridge

/**
 * A call to the main process that an applet activity queues while its AIDL connection is down
 * (FinAppBaseActivity.invokeAidlServerApi).
 */
data class AidlServerApi(val name: String, val api: (aidlServer: AidlServiceSession) -> Any?)
