package com.syvonix.lib.applet.client;

/**
 * One applet store server the SDK talks to, with the credentials it signs requests with. It is
 * Gson-serialised into the store requests' config header and into applet intents.
 */
public class FinStoreConfig {

    /**
     * Stores are told apart on disk by this name.
     */
    private String storeName;

    private String sdkKey;

    private String sdkSecret;

    private String apiServer;

    private String fingerprint;

    /**
     * "MD5" or "SM".
     */
    private String cryptType = "MD5";

    /**
     * Whether the server sends applet and framework info encrypted.
     */
    private boolean encryptServerData;

    /**
     * Net-disk uploads larger than this many bytes go up in slices of this size.
     */
    private int netDiskUploadSliceSize = 1024 * 1024;

    public FinStoreConfig() {
    }

    public FinStoreConfig(String storeName, String sdkKey, String sdkSecret, String apiServer,
                          String fingerprint, String cryptType, boolean encryptServerData) {
        this.storeName = storeName;
        this.sdkKey = sdkKey;
        this.sdkSecret = sdkSecret;
        this.apiServer = apiServer;
        this.fingerprint = fingerprint;
        this.cryptType = cryptType;
        this.encryptServerData = encryptServerData;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public void setSdkKey(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public String getSdkSecret() {
        return sdkSecret;
    }

    public void setSdkSecret(String sdkSecret) {
        this.sdkSecret = sdkSecret;
    }

    public String getApiServer() {
        return apiServer;
    }

    public void setApiServer(String apiServer) {
        this.apiServer = apiServer;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getCryptType() {
        return cryptType;
    }

    public void setCryptType(String cryptType) {
        this.cryptType = cryptType;
    }

    public boolean getEncryptServerData() {
        return encryptServerData;
    }

    public void setEncryptServerData(boolean encryptServerData) {
        this.encryptServerData = encryptServerData;
    }

    public int getNetDiskUploadSliceSize() {
        return netDiskUploadSliceSize;
    }

    public void setNetDiskUploadSliceSize(int netDiskUploadSliceSize) {
        this.netDiskUploadSliceSize = netDiskUploadSliceSize;
    }
}
