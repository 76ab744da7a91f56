package com.syvonix.lib.applet.db.entity;

import java.util.UUID;

/**
 * A report event waiting to be sent to the APM of the store server {@code apiUrl}: the event's
 * type, when and in which applet it happened, and its payload as JSON.
 */
public class ReportEvent {

    private String id;

    private String eventType;

    private long createTime;

    private String appletId;

    private String appletVersion;

    private int appletType;

    private boolean isDebug;

    private String frameworkVersion;

    private String organId;

    private String apiUrl;

    private String payload;

    public ReportEvent(String eventType, long createTime, String appletId, String appletVersion,
            int appletType, boolean isDebug, String frameworkVersion, String organId,
            String apiUrl, String payload) {
        this.id = UUID.randomUUID().toString();
        this.eventType = eventType;
        this.createTime = createTime;
        this.appletId = appletId;
        this.appletVersion = appletVersion;
        this.appletType = appletType;
        this.isDebug = isDebug;
        this.frameworkVersion = frameworkVersion;
        this.organId = organId;
        this.apiUrl = apiUrl;
        this.payload = payload;
    }

    public String getId() {
        return id;
    }

    public String getEventType() {
        return eventType;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getAppletId() {
        return appletId;
    }

    public String getAppletVersion() {
        return appletVersion;
    }

    public int getAppletType() {
        return appletType;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    public String getOrganId() {
        return organId;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    /** The event's payload as a JSON object text. */
    public String getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "ReportEvent{id='" + id + "', eventType='" + eventType + "', createTime="
                + createTime + ", appletId='" + appletId + "', apiUrl='" + apiUrl
                + "', payload=" + payload + "}";
    }
}
