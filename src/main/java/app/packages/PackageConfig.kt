package app.packages

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package

/**
 * The config of one subpackage as the JSON text that is written beside its extracted files.
 */
object PackageConfig {

    fun toJson(pkg: Package): String {
        return gSon.toJson(pkg)
    }
}
