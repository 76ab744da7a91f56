package protocol

/**
 * A CDP message (data) and the target it is for or from: "dom", "runtime" or "network".
 */
class Payload(val target: String, val data: Any)
