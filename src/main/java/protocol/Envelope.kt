package protocol

/**
 * A message to the remote debug server; type 0 carries a CDP message for its payload's target.
 */
class Envelope(val data: Payload) {

    val type: Int = 0
}
