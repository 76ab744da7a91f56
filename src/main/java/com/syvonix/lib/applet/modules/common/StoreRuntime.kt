package com.syvonix.lib.applet.modules.common

/**
 * What the store server allows this SDK to do, from the licence configuration it sends.
 */
interface StoreRuntime {

    /**
     * The licence configuration last received, or null while none has been received.
     */
    fun getLicenseConfig(): LicenseConfig?

    /**
     * True when the licence configuration enables the SDK; false while there is none.
     */
    fun isEnabled(): Boolean
}
