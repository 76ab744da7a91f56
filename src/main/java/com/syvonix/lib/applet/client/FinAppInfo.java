package com.syvonix.lib.applet.client;

import android.content.Context;

import app.ids.StringIds;

import com.google.gson.JsonObject;
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain;
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig;
import com.syvonix.lib.applet.rest.model.Package;

import java.util.List;
import java.util.Map;

/**
 * Describes one applet and how it is to be started. It goes Gson-serialised into the applet
 * activity's intent and comes back from the applet process the same way.
 */
public class FinAppInfo {

    private String appId;

    private String codeId;

    private String appTitle;

    private String appAvatar;

    private String appDescription;

    private String appThumbnail;

    /**
     * "release", "trial", "temporary", "development", "review" or "remoteDebug".
     */
    private String appType;

    private String appVersion;

    private String appVersionDescription;

    /**
     * Id of the applet's developer.
     */
    private String userId;

    private int developerStatus;

    private int sequence;

    /**
     * Whether this version comes from a gray release.
     */
    private boolean dalnoDex;

    /**
     * Id of the organisation the applet belongs to.
     */
    private String groupId;

    private String groupName;

    private Map<String, Object> info;

    private String frameworkVersion;

    /**
     * Where the applet package is downloaded from.
     */
    private String url;

    private String createdBy;

    private long createdTime;

    private String md5;

    private List<Package> packages;

    private Map<String, Object> wechatLoginInfo;

    private String appTag;

    private int privacySettingType;

    /**
     * Local path of the applet package.
     */
    private String appPath;

    /**
     * The encrypted launch info (QR code sign) the applet was started with, if any.
     */
    private String cryptInfo;

    private FinStoreConfig finStoreConfig;

    /**
     * The applet that opened this one.
     */
    private String fromAppId;

    /**
     * Started from the applet management list.
     */
    private boolean fromManager;

    private StartParams startParams;

    private List<GrayAppletVersionConfig> grayAppletVersionConfigs;

    /**
     * When the start was requested, in ms.
     */
    private long startTime;

    /**
     * When the applet activity was launched, in ms.
     */
    private long launchTime;

    private String debugInfo;

    /**
     * URL schemes this applet may open in other apps.
     */
    private String[] schemes;

    private boolean hideMiniProgramCloseButton;

    /**
     * The domains the applet may reach: a local applet's as its host gave them, a store applet's as
     * the store lists them.
     */
    private AppRuntimeDomain appRuntimeDomain;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getAppTitle() {
        return appTitle;
    }

    public void setAppTitle(String appTitle) {
        this.appTitle = appTitle;
    }

    public String getAppAvatar() {
        return appAvatar;
    }

    public void setAppAvatar(String appAvatar) {
        this.appAvatar = appAvatar;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getAppThumbnail() {
        return appThumbnail;
    }

    public void setAppThumbnail(String appThumbnail) {
        this.appThumbnail = appThumbnail;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAppVersionDescription() {
        return appVersionDescription;
    }

    public void setAppVersionDescription(String appVersionDescription) {
        this.appVersionDescription = appVersionDescription;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getDeveloperStatus() {
        return developerStatus;
    }

    public void setDeveloperStatus(int developerStatus) {
        this.developerStatus = developerStatus;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isDalnoDex() {
        return dalnoDex;
    }

    public void setDalnoDex(boolean dalnoDex) {
        this.dalnoDex = dalnoDex;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Map<String, Object> getInfo() {
        return info;
    }

    public void setInfo(Map<String, Object> info) {
        this.info = info;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public List<Package> getPackages() {
        return packages;
    }

    public void setPackages(List<Package> packages) {
        this.packages = packages;
    }

    public Map<String, Object> getWechatLoginInfo() {
        return wechatLoginInfo;
    }

    public void setWechatLoginInfo(Map<String, Object> wechatLoginInfo) {
        this.wechatLoginInfo = wechatLoginInfo;
    }

    public String getAppTag() {
        return appTag;
    }

    public void setAppTag(String appTag) {
        this.appTag = appTag;
    }

    public int getPrivacySettingType() {
        return privacySettingType;
    }

    public void setPrivacySettingType(int privacySettingType) {
        this.privacySettingType = privacySettingType;
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath;
    }

    public String getCryptInfo() {
        return cryptInfo;
    }

    public void setCryptInfo(String cryptInfo) {
        this.cryptInfo = cryptInfo;
    }

    public FinStoreConfig getFinStoreConfig() {
        return finStoreConfig;
    }

    public void setFinStoreConfig(FinStoreConfig finStoreConfig) {
        this.finStoreConfig = finStoreConfig;
    }

    public String getFromAppId() {
        return fromAppId;
    }

    public void setFromAppId(String fromAppId) {
        this.fromAppId = fromAppId;
    }

    public boolean isFromManager() {
        return fromManager;
    }

    public void setFromManager(boolean fromManager) {
        this.fromManager = fromManager;
    }

    public StartParams getStartParams() {
        return startParams;
    }

    public void setStartParams(StartParams startParams) {
        this.startParams = startParams;
    }

    public List<GrayAppletVersionConfig> getGrayAppletVersionConfigs() {
        return grayAppletVersionConfigs;
    }

    public void setGrayAppletVersionConfigs(List<GrayAppletVersionConfig> grayAppletVersionConfigs) {
        this.grayAppletVersionConfigs = grayAppletVersionConfigs;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getLaunchTime() {
        return launchTime;
    }

    public void setLaunchTime(long launchTime) {
        this.launchTime = launchTime;
    }

    public String getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(String debugInfo) {
        this.debugInfo = debugInfo;
    }

    public String[] getSchemes() {
        return schemes;
    }

    public void setSchemes(String[] schemes) {
        this.schemes = schemes;
    }

    public boolean getHideMiniProgramCloseButton() {
        return hideMiniProgramCloseButton;
    }

    public void setHideMiniProgramCloseButton(boolean hideMiniProgramCloseButton) {
        this.hideMiniProgramCloseButton = hideMiniProgramCloseButton;
    }

    public AppRuntimeDomain getAppRuntimeDomain() {
        return appRuntimeDomain;
    }

    public void setAppRuntimeDomain(AppRuntimeDomain appRuntimeDomain) {
        this.appRuntimeDomain = appRuntimeDomain;
    }

    /**
     * The label of a non-release applet type, or null for types that have none.
     */
    public String getAppTypeText(Context context) {
        if ("trial".equals(appType)) {
            return context.getString(StringIds.appletTypeTrial);
        }
        if ("temporary".equals(appType)) {
            return context.getString(StringIds.appletTypeTemporary);
        }
        if ("development".equals(appType)) {
            return context.getString(StringIds.appletTypeDevelopment);
        }
        return null;
    }

    /**
     * Where in the applet to start and with what launch options.
     */
    public static class StartParams {

        /**
         * Page to open, e.g. "pages/index/index".
         */
        private String pageURL;

        /**
         * Query of that page, as "a=1&b=2".
         */
        private String launchParams;

        private String scene;

        /**
         * Launch options handed to the applet, such as the appId and extraData of the applet that
         * opened it.
         */
        private JsonObject referrerInfo;

        public StartParams() {
        }

        public StartParams(String pageURL, String launchParams, String scene, JsonObject referrerInfo) {
            this.pageURL = pageURL;
            this.launchParams = launchParams;
            this.scene = scene;
            this.referrerInfo = referrerInfo;
        }

        public String getPageURL() {
            return pageURL;
        }

        public void setPageURL(String pageURL) {
            this.pageURL = pageURL;
        }

        public String getLaunchParams() {
            return launchParams;
        }

        public void setLaunchParams(String launchParams) {
            this.launchParams = launchParams;
        }

        public String getScene() {
            return scene;
        }

        public void setScene(String scene) {
            this.scene = scene;
        }

        public JsonObject getReferrerInfo() {
            return referrerInfo;
        }

        public void setReferrerInfo(JsonObject referrerInfo) {
            this.referrerInfo = referrerInfo;
        }

        public StartParams deepCopy() {
            return new StartParams(pageURL, launchParams, scene, referrerInfo == null ? null : referrerInfo.deepCopy());
        }
    }
}
