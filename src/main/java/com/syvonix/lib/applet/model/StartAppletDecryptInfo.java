package com.syvonix.lib.applet.model;

import com.syvonix.lib.applet.client.FinAppInfo;

/**
 * The launch info of a QR code or another applet once decrypted: which applet (by id, or by
 * code id for builds not yet released), its type and sequence, the start parameters, and the
 * QR-code signature to send with the build-info request.
 */
public class StartAppletDecryptInfo {

    private String appId;

    private String codeId;

    private Integer sequence;

    /** review, release, temporary, remoteDebug, development or trial. */
    private String type;

    private FinAppInfo.StartParams startParams;

    private String mopQrCodeSign;

    private boolean fromManager;

    private String debugInfo;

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

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public FinAppInfo.StartParams getStartParams() {
        return startParams;
    }

    public void setStartParams(FinAppInfo.StartParams startParams) {
        this.startParams = startParams;
    }

    public String getMopQrCodeSign() {
        return mopQrCodeSign;
    }

    public void setMopQrCodeSign(String mopQrCodeSign) {
        this.mopQrCodeSign = mopQrCodeSign;
    }

    /** Whether the launch comes from the applet manager (a managed trial build). */
    public boolean isFromManager() {
        return fromManager;
    }

    public void setFromManager(boolean fromManager) {
        this.fromManager = fromManager;
    }

    /** The remote-debug settings of a remoteDebug launch, as JSON text. */
    public String getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(String debugInfo) {
        this.debugInfo = debugInfo;
    }
}
