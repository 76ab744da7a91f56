package cdp

/**
 * A Chrome DevTools Protocol message; events have no id.
 */
class CdpEvent(val id: Int?, val method: String, val params: Any?)
