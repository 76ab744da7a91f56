package com.syvonix.lib.applet.client;

import android.content.Context;
import android.util.Log;

import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.Navigator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The host's configuration of the SDK, given to FinAppClient.init. It is Gson-serialised into the
 * intent of every applet activity, so the applet processes read the same values.
 */
public class FinAppConfig {

    /**
     * The host user the applets run for; used applets are recorded per user.
     */
    private String userId;

    /**
     * One applet store is set up for each entry, in this order.
     */
    private List<FinStoreConfig> finStoreConfigs = new ArrayList<>();

    private boolean debugMode;

    /**
     * Replaces the word for "applet" in the SDK's texts when set.
     */
    private String appletText;

    private Locale locale;

    /**
     * Directory of the applet processes' log files.
     */
    private String xLogDir;

    /**
     * Lowest level written to the log files, as an android.util.Log level.
     */
    private int logLevel = Log.INFO;

    /**
     * Log files older than this many seconds are removed.
     */
    private long logMaxAliveSec = 7 * 24 * 60 * 60;

    /**
     * When set, an applet whose main process has gone (another session id) cannot be used on
     * its own and is closed.
     */
    private boolean bindAppletWithMainProcess;

    /**
     * Text of the dialog shown before such an applet is closed.
     */
    private String killAppletProcessNotice;

    private boolean floatModel;

    /**
     * Pre-starts the process of the next applet slot.
     */
    private boolean enablePreNewProcess;

    /**
     * Number of applet processes that may run at once.
     */
    private int maxRunningApplet = 5;

    /**
     * How many of the last used applets the background update checks.
     */
    private int appletIntervalUpdateLimit = 3;

    /**
     * URL schemes applets may open in other apps.
     */
    private List<String> schemes;

    /**
     * Class name of the host's IAuthInfoHandler.
     */
    private String authInfoHandlerClass;

    /**
     * Class name of the host's IAppJsonHandler.
     */
    private String appJsonHandlerClass;

    /**
     * Class name of the host's IFinWatermarkFactory.
     */
    private String watermarkFactoryClass;

    private AppletDebugMode appletDebugMode;

    /**
     * Local applets skip the HTTPS certificate check of their requests.
     */
    private boolean ignoreWebviewCertAuth;

    /**
     * Headers added to the applets' network requests.
     */
    private Map<String, String> header;

    private UIConfig uiConfig = new UIConfig();

    private ForegroundServiceConfig foregroundServiceConfig = new ForegroundServiceConfig(false);

    /**
     * Opens applets of the reserved apiServer "localApplets". Lives in the main process only,
     * so it is not serialised with the config.
     */
    private transient NavigateDelegate navigateDelegate;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public List<FinStoreConfig> getFinStoreConfigs() {
        return finStoreConfigs;
    }

    public void setFinStoreConfigs(List<FinStoreConfig> finStoreConfigs) {
        this.finStoreConfigs = finStoreConfigs;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public String getAppletText() {
        return appletText;
    }

    public void setAppletText(String appletText) {
        this.appletText = appletText;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getXLogDir() {
        return xLogDir;
    }

    public void setXLogDir(String xLogDir) {
        this.xLogDir = xLogDir;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public long getLogMaxAliveSec() {
        return logMaxAliveSec;
    }

    public void setLogMaxAliveSec(long logMaxAliveSec) {
        this.logMaxAliveSec = logMaxAliveSec;
    }

    public boolean isBindAppletWithMainProcess() {
        return bindAppletWithMainProcess;
    }

    public void setBindAppletWithMainProcess(boolean bindAppletWithMainProcess) {
        this.bindAppletWithMainProcess = bindAppletWithMainProcess;
    }

    public String getKillAppletProcessNotice() {
        return killAppletProcessNotice;
    }

    public void setKillAppletProcessNotice(String killAppletProcessNotice) {
        this.killAppletProcessNotice = killAppletProcessNotice;
    }

    public boolean isFloatModel() {
        return floatModel;
    }

    public void setFloatModel(boolean floatModel) {
        this.floatModel = floatModel;
    }

    public boolean isEnablePreNewProcess() {
        return enablePreNewProcess;
    }

    public void setEnablePreNewProcess(boolean enablePreNewProcess) {
        this.enablePreNewProcess = enablePreNewProcess;
    }

    public int getMaxRunningApplet() {
        return maxRunningApplet;
    }

    public void setMaxRunningApplet(int maxRunningApplet) {
        this.maxRunningApplet = maxRunningApplet;
    }

    public int getAppletIntervalUpdateLimit() {
        return appletIntervalUpdateLimit;
    }

    public void setAppletIntervalUpdateLimit(int appletIntervalUpdateLimit) {
        this.appletIntervalUpdateLimit = appletIntervalUpdateLimit;
    }

    public List<String> getSchemes() {
        return schemes;
    }

    public void setSchemes(List<String> schemes) {
        this.schemes = schemes;
    }

    public String getAuthInfoHandlerClass() {
        return authInfoHandlerClass;
    }

    public void setAuthInfoHandlerClass(String authInfoHandlerClass) {
        this.authInfoHandlerClass = authInfoHandlerClass;
    }

    public String getAppJsonHandlerClass() {
        return appJsonHandlerClass;
    }

    public void setAppJsonHandlerClass(String appJsonHandlerClass) {
        this.appJsonHandlerClass = appJsonHandlerClass;
    }

    public String getWatermarkFactoryClass() {
        return watermarkFactoryClass;
    }

    public void setWatermarkFactoryClass(String watermarkFactoryClass) {
        this.watermarkFactoryClass = watermarkFactoryClass;
    }

    public AppletDebugMode getAppletDebugMode() {
        return appletDebugMode;
    }

    public void setAppletDebugMode(AppletDebugMode appletDebugMode) {
        this.appletDebugMode = appletDebugMode;
    }

    public boolean isIgnoreWebviewCertAuth() {
        return ignoreWebviewCertAuth;
    }

    public void setIgnoreWebviewCertAuth(boolean ignoreWebviewCertAuth) {
        this.ignoreWebviewCertAuth = ignoreWebviewCertAuth;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public void setHeader(Map<String, String> header) {
        this.header = header;
    }

    public UIConfig getUiConfig() {
        return uiConfig;
    }

    public void setUiConfig(UIConfig uiConfig) {
        this.uiConfig = uiConfig;
    }

    public ForegroundServiceConfig getForegroundServiceConfig() {
        return foregroundServiceConfig;
    }

    public void setForegroundServiceConfig(ForegroundServiceConfig foregroundServiceConfig) {
        this.foregroundServiceConfig = foregroundServiceConfig;
    }

    public NavigateDelegate getNavigateDelegate() {
        return navigateDelegate;
    }

    public void setNavigateDelegate(NavigateDelegate navigateDelegate) {
        this.navigateDelegate = navigateDelegate;
    }

    /**
     * How the applet debug switch is decided: forced on, forced off, or (null) by the applet's own
     * stored preference.
     */
    public enum AppletDebugMode {
        appletDebugModeEnable,
        appletDebugModeForbidden
    }

    /**
     * Whether a foreground service keeps the host process in front while an applet is shown.
     */
    public static class ForegroundServiceConfig {

        public final boolean runWithForegroundService;

        public ForegroundServiceConfig(boolean runWithForegroundService) {
            this.runWithForegroundService = runWithForegroundService;
        }
    }

    /**
     * Opens an applet of the reserved apiServer "localApplets": the host finds its files and calls
     * navigator.navigate, or reports an error to the callback.
     */
    public interface NavigateDelegate {

        void navigateToMiniProgram(Context context, String apiServer, String appId,
                                   FinAppInfo.StartParams startParams, String fromAppId,
                                   Navigator navigator, FinCallback<Map<String, Object>> callback);
    }

    public static class UIConfig {

        private boolean autoAdaptDarkMode;

        /**
         * Class name of the loading page; it needs a public (Context) constructor and must
         * implement IFinAppletLoadingPage. Null uses the default page.
         */
        private String loadingLayoutCls;

        private boolean disableSlideCloseAppletGesture;

        /**
         * Requested orientation of the SDK's own screens; -3 leaves it unchanged.
         */
        private int commonUISupportOrientation = -3;

        private Integer navigationBarTitleLightColor;

        private Integer navigationBarTitleDarkColor;

        private Integer navigationBarBackBtnLightColor;

        private Integer navigationBarBackBtnDarkColor;

        private FloatWindowConfig floatWindowConfig;

        private AuthViewConfig authViewConfig;

        public boolean isAutoAdaptDarkMode() {
            return autoAdaptDarkMode;
        }

        public void setAutoAdaptDarkMode(boolean autoAdaptDarkMode) {
            this.autoAdaptDarkMode = autoAdaptDarkMode;
        }

        public String getLoadingLayoutCls() {
            return loadingLayoutCls;
        }

        public void setLoadingLayoutCls(String loadingLayoutCls) {
            this.loadingLayoutCls = loadingLayoutCls;
        }

        public boolean isDisableSlideCloseAppletGesture() {
            return disableSlideCloseAppletGesture;
        }

        public void setDisableSlideCloseAppletGesture(boolean disableSlideCloseAppletGesture) {
            this.disableSlideCloseAppletGesture = disableSlideCloseAppletGesture;
        }

        public int getCommonUISupportOrientation() {
            return commonUISupportOrientation;
        }

        public void setCommonUISupportOrientation(int commonUISupportOrientation) {
            this.commonUISupportOrientation = commonUISupportOrientation;
        }

        public Integer getNavigationBarTitleLightColor() {
            return navigationBarTitleLightColor;
        }

        public void setNavigationBarTitleLightColor(Integer navigationBarTitleLightColor) {
            this.navigationBarTitleLightColor = navigationBarTitleLightColor;
        }

        public Integer getNavigationBarTitleDarkColor() {
            return navigationBarTitleDarkColor;
        }

        public void setNavigationBarTitleDarkColor(Integer navigationBarTitleDarkColor) {
            this.navigationBarTitleDarkColor = navigationBarTitleDarkColor;
        }

        public Integer getNavigationBarBackBtnLightColor() {
            return navigationBarBackBtnLightColor;
        }

        public void setNavigationBarBackBtnLightColor(Integer navigationBarBackBtnLightColor) {
            this.navigationBarBackBtnLightColor = navigationBarBackBtnLightColor;
        }

        public Integer getNavigationBarBackBtnDarkColor() {
            return navigationBarBackBtnDarkColor;
        }

        public void setNavigationBarBackBtnDarkColor(Integer navigationBarBackBtnDarkColor) {
            this.navigationBarBackBtnDarkColor = navigationBarBackBtnDarkColor;
        }

        public FloatWindowConfig getFloatWindowConfig() {
            return floatWindowConfig;
        }

        public void setFloatWindowConfig(FloatWindowConfig floatWindowConfig) {
            this.floatWindowConfig = floatWindowConfig;
        }

        public AuthViewConfig getAuthViewConfig() {
            return authViewConfig;
        }

        public void setAuthViewConfig(AuthViewConfig authViewConfig) {
            this.authViewConfig = authViewConfig;
        }

        /**
         * Where the applet window sits when the applet runs as a floating window.
         */
        public static class FloatWindowConfig {

            private boolean floatMode;

            private int x;

            private int y;

            private int width;

            private int height;

            public boolean isFloatMode() {
                return floatMode;
            }

            public void setFloatMode(boolean floatMode) {
                this.floatMode = floatMode;
            }

            public int getX() {
                return x;
            }

            public void setX(int x) {
                this.x = x;
            }

            public int getY() {
                return y;
            }

            public void setY(int y) {
                this.y = y;
            }

            public int getWidth() {
                return width;
            }

            public void setWidth(int width) {
                this.width = width;
            }

            public int getHeight() {
                return height;
            }

            public void setHeight(int height) {
                this.height = height;
            }
        }

        /**
         * Text sizes (sp), colours and images of the authorisation dialog, for light and dark mode.
         */
        public static class AuthViewConfig {

            private float appletNameTextSize = 16f;

            private float authorizeTitleTextSize = 17f;

            private float authorizeDescriptionTextSize = 14f;

            private float agreementTitleTextSize = 16f;

            private float agreementDescriptionTextSize = 14f;

            private int appletNameLightColor = 0xff222222;

            private int appletNameDarkColor = 0xffd1d1d1;

            private int authorizeTitleLightColor = 0xff222222;

            private int authorizeTitleDarkColor = 0xffd1d1d1;

            private int authorizeDescriptionLightColor = 0xff666666;

            private int authorizeDescriptionDarkColor = 0xff9e9e9e;

            private int agreementTitleLightColor = 0xff222222;

            private int agreementTitleDarkColor = 0xffd1d1d1;

            private int agreementDescriptionLightColor = 0xff666666;

            private int agreementDescriptionDarkColor = 0xff9e9e9e;

            private int linkLightColor = 0xff4285f4;

            private int linkDarkColor = 0xff5e9bff;

            private int agreementLightImage = android.R.drawable.ic_dialog_info;

            private int agreementDarkImage = android.R.drawable.ic_dialog_info;

            private int authorizeSelectedLightImage = android.R.drawable.checkbox_on_background;

            private int authorizeSelectedDarkImage = android.R.drawable.checkbox_on_background;

            private AuthButtonConfig rejectButtonLightConfig = new AuthButtonConfig(4f, 0xffffffff, 0xfff2f2f2, 0xffdddddd, 0xffdddddd, 0xff222222, 0xff222222);

            private AuthButtonConfig rejectButtonDarkConfig = new AuthButtonConfig(4f, 0xff2c2c2c, 0xff3a3a3a, 0xff4a4a4a, 0xff4a4a4a, 0xffd1d1d1, 0xffd1d1d1);

            private AuthButtonConfig allowButtonLightConfig = new AuthButtonConfig(4f, 0xff4285f4, 0xff3367d6, 0xff4285f4, 0xff3367d6, 0xffffffff, 0xffffffff);

            private AuthButtonConfig allowButtonDarkConfig = new AuthButtonConfig(4f, 0xff5e9bff, 0xff4285f4, 0xff5e9bff, 0xff4285f4, 0xffffffff, 0xffffffff);

            public float getAppletNameTextSize() {
                return appletNameTextSize;
            }

            public void setAppletNameTextSize(float appletNameTextSize) {
                this.appletNameTextSize = appletNameTextSize;
            }

            public float getAuthorizeTitleTextSize() {
                return authorizeTitleTextSize;
            }

            public void setAuthorizeTitleTextSize(float authorizeTitleTextSize) {
                this.authorizeTitleTextSize = authorizeTitleTextSize;
            }

            public float getAuthorizeDescriptionTextSize() {
                return authorizeDescriptionTextSize;
            }

            public void setAuthorizeDescriptionTextSize(float authorizeDescriptionTextSize) {
                this.authorizeDescriptionTextSize = authorizeDescriptionTextSize;
            }

            public float getAgreementTitleTextSize() {
                return agreementTitleTextSize;
            }

            public void setAgreementTitleTextSize(float agreementTitleTextSize) {
                this.agreementTitleTextSize = agreementTitleTextSize;
            }

            public float getAgreementDescriptionTextSize() {
                return agreementDescriptionTextSize;
            }

            public void setAgreementDescriptionTextSize(float agreementDescriptionTextSize) {
                this.agreementDescriptionTextSize = agreementDescriptionTextSize;
            }

            public int getAppletNameLightColor() {
                return appletNameLightColor;
            }

            public void setAppletNameLightColor(int appletNameLightColor) {
                this.appletNameLightColor = appletNameLightColor;
            }

            public int getAppletNameDarkColor() {
                return appletNameDarkColor;
            }

            public void setAppletNameDarkColor(int appletNameDarkColor) {
                this.appletNameDarkColor = appletNameDarkColor;
            }

            public int getAuthorizeTitleLightColor() {
                return authorizeTitleLightColor;
            }

            public void setAuthorizeTitleLightColor(int authorizeTitleLightColor) {
                this.authorizeTitleLightColor = authorizeTitleLightColor;
            }

            public int getAuthorizeTitleDarkColor() {
                return authorizeTitleDarkColor;
            }

            public void setAuthorizeTitleDarkColor(int authorizeTitleDarkColor) {
                this.authorizeTitleDarkColor = authorizeTitleDarkColor;
            }

            public int getAuthorizeDescriptionLightColor() {
                return authorizeDescriptionLightColor;
            }

            public void setAuthorizeDescriptionLightColor(int authorizeDescriptionLightColor) {
                this.authorizeDescriptionLightColor = authorizeDescriptionLightColor;
            }

            public int getAuthorizeDescriptionDarkColor() {
                return authorizeDescriptionDarkColor;
            }

            public void setAuthorizeDescriptionDarkColor(int authorizeDescriptionDarkColor) {
                this.authorizeDescriptionDarkColor = authorizeDescriptionDarkColor;
            }

            public int getAgreementTitleLightColor() {
                return agreementTitleLightColor;
            }

            public void setAgreementTitleLightColor(int agreementTitleLightColor) {
                this.agreementTitleLightColor = agreementTitleLightColor;
            }

            public int getAgreementTitleDarkColor() {
                return agreementTitleDarkColor;
            }

            public void setAgreementTitleDarkColor(int agreementTitleDarkColor) {
                this.agreementTitleDarkColor = agreementTitleDarkColor;
            }

            public int getAgreementDescriptionLightColor() {
                return agreementDescriptionLightColor;
            }

            public void setAgreementDescriptionLightColor(int agreementDescriptionLightColor) {
                this.agreementDescriptionLightColor = agreementDescriptionLightColor;
            }

            public int getAgreementDescriptionDarkColor() {
                return agreementDescriptionDarkColor;
            }

            public void setAgreementDescriptionDarkColor(int agreementDescriptionDarkColor) {
                this.agreementDescriptionDarkColor = agreementDescriptionDarkColor;
            }

            public int getLinkLightColor() {
                return linkLightColor;
            }

            public void setLinkLightColor(int linkLightColor) {
                this.linkLightColor = linkLightColor;
            }

            public int getLinkDarkColor() {
                return linkDarkColor;
            }

            public void setLinkDarkColor(int linkDarkColor) {
                this.linkDarkColor = linkDarkColor;
            }

            public int getAgreementLightImage() {
                return agreementLightImage;
            }

            public void setAgreementLightImage(int agreementLightImage) {
                this.agreementLightImage = agreementLightImage;
            }

            public int getAgreementDarkImage() {
                return agreementDarkImage;
            }

            public void setAgreementDarkImage(int agreementDarkImage) {
                this.agreementDarkImage = agreementDarkImage;
            }

            public int getAuthorizeSelectedLightImage() {
                return authorizeSelectedLightImage;
            }

            public void setAuthorizeSelectedLightImage(int authorizeSelectedLightImage) {
                this.authorizeSelectedLightImage = authorizeSelectedLightImage;
            }

            public int getAuthorizeSelectedDarkImage() {
                return authorizeSelectedDarkImage;
            }

            public void setAuthorizeSelectedDarkImage(int authorizeSelectedDarkImage) {
                this.authorizeSelectedDarkImage = authorizeSelectedDarkImage;
            }

            public AuthButtonConfig getRejectButtonLightConfig() {
                return rejectButtonLightConfig;
            }

            public void setRejectButtonLightConfig(AuthButtonConfig rejectButtonLightConfig) {
                this.rejectButtonLightConfig = rejectButtonLightConfig;
            }

            public AuthButtonConfig getRejectButtonDarkConfig() {
                return rejectButtonDarkConfig;
            }

            public void setRejectButtonDarkConfig(AuthButtonConfig rejectButtonDarkConfig) {
                this.rejectButtonDarkConfig = rejectButtonDarkConfig;
            }

            public AuthButtonConfig getAllowButtonLightConfig() {
                return allowButtonLightConfig;
            }

            public void setAllowButtonLightConfig(AuthButtonConfig allowButtonLightConfig) {
                this.allowButtonLightConfig = allowButtonLightConfig;
            }

            public AuthButtonConfig getAllowButtonDarkConfig() {
                return allowButtonDarkConfig;
            }

            public void setAllowButtonDarkConfig(AuthButtonConfig allowButtonDarkConfig) {
                this.allowButtonDarkConfig = allowButtonDarkConfig;
            }

            /**
             * Colours of one button of the authorisation dialog.
             */
            public static class AuthButtonConfig {

                /**
                 * In dp.
                 */
                private float cornerRadius;

                private int normalBackgroundColor;

                private int pressedBackgroundColor;

                private int normalBorderColor;

                private int pressedBorderColor;

                private int normalTextColor;

                private int pressedTextColor;

                public AuthButtonConfig(float cornerRadius, int normalBackgroundColor, int pressedBackgroundColor, int normalBorderColor, int pressedBorderColor, int normalTextColor, int pressedTextColor) {
                this.cornerRadius = cornerRadius;
                this.normalBackgroundColor = normalBackgroundColor;
                this.pressedBackgroundColor = pressedBackgroundColor;
                this.normalBorderColor = normalBorderColor;
                this.pressedBorderColor = pressedBorderColor;
                this.normalTextColor = normalTextColor;
                this.pressedTextColor = pressedTextColor;
                }

                public float getCornerRadius() {
                    return cornerRadius;
                }

                public void setCornerRadius(float cornerRadius) {
                    this.cornerRadius = cornerRadius;
                }

                public int getNormalBackgroundColor() {
                    return normalBackgroundColor;
                }

                public void setNormalBackgroundColor(int normalBackgroundColor) {
                    this.normalBackgroundColor = normalBackgroundColor;
                }

                public int getPressedBackgroundColor() {
                    return pressedBackgroundColor;
                }

                public void setPressedBackgroundColor(int pressedBackgroundColor) {
                    this.pressedBackgroundColor = pressedBackgroundColor;
                }

                public int getNormalBorderColor() {
                    return normalBorderColor;
                }

                public void setNormalBorderColor(int normalBorderColor) {
                    this.normalBorderColor = normalBorderColor;
                }

                public int getPressedBorderColor() {
                    return pressedBorderColor;
                }

                public void setPressedBorderColor(int pressedBorderColor) {
                    this.pressedBorderColor = pressedBorderColor;
                }

                public int getNormalTextColor() {
                    return normalTextColor;
                }

                public void setNormalTextColor(int normalTextColor) {
                    this.normalTextColor = normalTextColor;
                }

                public int getPressedTextColor() {
                    return pressedTextColor;
                }

                public void setPressedTextColor(int pressedTextColor) {
                    this.pressedTextColor = pressedTextColor;
                }
            }
        }
    }
}
