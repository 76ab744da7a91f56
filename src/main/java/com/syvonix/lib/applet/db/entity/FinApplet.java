package com.syvonix.lib.applet.db.entity;

import com.syvonix.lib.applet.rest.model.AppRuntimeDomain;
import com.syvonix.lib.applet.rest.model.Package;

import java.util.List;
import java.util.Map;

/**
 * An applet record kept on the device (AppletStore, one file per id): what the store server said
 * about it, where its archive was saved, and how it has been used.
 */
public class FinApplet {

    /** The applet id. */
    private String id;

    /** The QR-code id the applet was opened with, if any. */
    private String codeId;

    private String name;

    private String icon;

    private String description;

    private String thumbnail;

    private String version;

    private String versionDescription;

    private int sequence;

    /** release, review, trial, temporary, development or remoteDebug. */
    private String appletType;

    private boolean inGrayRelease;

    /** The organisation the applet belongs to. */
    private String groupId;

    private String groupName;

    private String developer;

    private int developerStatus;

    private Map<String, Object> info;

    private String frameworkVersion;

    /** Download URL of the whole archive. */
    private String url;

    private String fileMd5;

    /** The packages of a sub-packaged applet, null for a single archive. */
    private List<Package> packages;

    private String createdBy;

    private long createdTime;

    private Map<String, Object> wechatLoginInfo;

    private String appTag;

    private int privacySettingType;

    /** Whether requests of this applet must use the organisation's domain certificates. */
    private boolean needCrt;

    /** The domains the applet may reach, as the store lists them. */
    private AppRuntimeDomain appRuntimeDomain;

    /** Local path of the downloaded archive. */
    private String path;

    /** The store's hashcode of this record; sent back so the server can answer "not modified". */
    private String hashcode;

    /** The API server the record came from. */
    private String apiUrl;

    private String finStoreName;

    private long timeLastUsed;

    private int numberUsed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCodeId() {
        return codeId;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionDescription() {
        return versionDescription;
    }

    public void setVersionDescription(String versionDescription) {
        this.versionDescription = versionDescription;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getAppletType() {
        return appletType;
    }

    public void setAppletType(String appletType) {
        this.appletType = appletType;
    }

    public boolean getInGrayRelease() {
        return inGrayRelease;
    }

    public void setInGrayRelease(boolean inGrayRelease) {
        this.inGrayRelease = inGrayRelease;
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

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public int getDeveloperStatus() {
        return developerStatus;
    }

    public void setDeveloperStatus(int developerStatus) {
        this.developerStatus = developerStatus;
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

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public List<Package> getPackages() {
        return packages;
    }

    public void setPackages(List<Package> packages) {
        this.packages = packages;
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

    public boolean isNeedCrt() {
        return needCrt;
    }

    public void setNeedCrt(boolean needCrt) {
        this.needCrt = needCrt;
    }

    public AppRuntimeDomain getAppRuntimeDomain() {
        return appRuntimeDomain;
    }

    public void setAppRuntimeDomain(AppRuntimeDomain appRuntimeDomain) {
        this.appRuntimeDomain = appRuntimeDomain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getHashcode() {
        return hashcode;
    }

    public void setHashcode(String hashcode) {
        this.hashcode = hashcode;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getFinStoreName() {
        return finStoreName;
    }

    public void setFinStoreName(String finStoreName) {
        this.finStoreName = finStoreName;
    }

    public long getTimeLastUsed() {
        return timeLastUsed;
    }

    public void setTimeLastUsed(long timeLastUsed) {
        this.timeLastUsed = timeLastUsed;
    }

    public int getNumberUsed() {
        return numberUsed;
    }

    public void setNumberUsed(int numberUsed) {
        this.numberUsed = numberUsed;
    }

    @Override
    public String toString() {
        return "FinApplet{id='" + id + "', appletType='" + appletType + "', version='" + version
                + "', sequence=" + sequence + ", frameworkVersion='" + frameworkVersion
                + "', path='" + path + "'}";
    }
}
