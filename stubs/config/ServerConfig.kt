// Stand-in for the server settings of the vendor's remote-debugging tooling, which no registry
// serves: a key names a local (abstract) socket of this process.
package config

import android.os.Process

object ServerConfig {

    /** The socket name for [key] in this process, e.g. "_ide_remote_1234". */
    fun get(key: String): String = "${key}_${Process.myPid()}"
}
