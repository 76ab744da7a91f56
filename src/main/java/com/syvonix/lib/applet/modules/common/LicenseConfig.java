package com.syvonix.lib.applet.modules.common;

/**
 * The decrypted licence configuration of a store server (runtime/control/config-info).
 */
public class LicenseConfig {

    private LicenseConfigInfo config;

    public LicenseConfigInfo getConfig() {
        return config;
    }
}
