package com.syvonix.lib.applet.modules.common;

import java.util.List;

/**
 * The switches of a licence configuration. A missing switch counts as off.
 */
public class LicenseConfigInfo {

    /** The SDK may start applets. */
    private Boolean enabled;

    /** Starting applets is limited to the apps in bundleIds and the devices in deviceIds. */
    private Boolean restricted;

    /** Package names of the host apps that may start applets while restricted. */
    private List<String> bundleIds;

    /** Device ids (as sent in mop-device-id) that may start applets while restricted. */
    private List<String> deviceIds;

    /** The SDK may send the common APM report. */
    private Boolean openCommonAPM;

    /** Where the common APM report goes. */
    private String commonAPMUrl;

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean getRestricted() {
        return restricted;
    }

    public List<String> getBundleIds() {
        return bundleIds;
    }

    public List<String> getDeviceIds() {
        return deviceIds;
    }

    public Boolean getOpenCommonAPM() {
        return openCommonAPM;
    }

    public String getCommonAPMUrl() {
        return commonAPMUrl;
    }
}
