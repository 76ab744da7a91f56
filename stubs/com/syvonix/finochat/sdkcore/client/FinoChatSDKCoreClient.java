// Stand-in for the vendor's core SDK client, which no registry serves. It only hands out the
// licence service stand-in; see FinoLicenseService.
package com.syvonix.finochat.sdkcore.client;

public final class FinoChatSDKCoreClient {

    private static final FinoChatSDKCoreClient INSTANCE = new FinoChatSDKCoreClient();

    private final FinoLicenseService licenseService = new FinoLicenseService();

    private FinoChatSDKCoreClient() {
    }

    public static FinoChatSDKCoreClient getInstance() {
        return INSTANCE;
    }

    public FinoLicenseService finoLicenseService() {
        return licenseService;
    }
}
