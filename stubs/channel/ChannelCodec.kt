// Stand-in for the channel codec of the vendor's remote-debugging tooling, which no registry
// serves: it writes the frame that joins a channel of the debug server, in the envelope form of
// the server's channel messages (type 2, data {event, data {channelId}}).
package channel

import org.json.JSONObject

object ChannelCodec {

    fun encode(channelId: String): String =
        JSONObject()
            .put("type", 2)
            .put("data", JSONObject().put("event", "join").put("data", JSONObject().put("channelId", channelId)))
            .toString()
}
