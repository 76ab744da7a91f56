/*
 * Declares the Retrofit endpoints used to reach the applet store service, covering applet and
 * build lookups, gray-release versions, base packs, search, upload, privacy, reporting, license
 * config, certificates and favorites. Every method sends the store config JSON in the same header.
 * Every GET call, and the upload, also carries a seconds timestamp, a random uuid and a sign value
 * that Kotlin fills in from default arguments at call time. Those defaults are evaluated left to
 * right, so sign is built from the same timestamp and uuid that go out with the request. Each
 * method returns an unexecuted Call, and the caller chooses whether to execute or enqueue it.
 */
package applet.store.api

import com.syvonix.lib.applet.modules.favorite.req.AppletFavoriteStateChangeReq
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateChangeResp
import com.syvonix.lib.applet.modules.favorite.resp.AppletFavoriteStateResp
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import com.syvonix.lib.applet.netdisk.NetDiskUploadResponse
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import com.syvonix.lib.applet.rest.model.PrivacyDoc
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse

import retrofit2.Call

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

import java.util.UUID

import okhttp3.MultipartBody

import app.util.RequestSigner

/**
 * Retrofit builds the implementation at run time in createAppletStoreApi and
 * createAppletStoreApiAlt, and each relative path resolves against that Retrofit's base URL. The
 * signed pieces are key=value strings that repeat the query names, listed in alphabetical key
 * order in every method here. A new signed query parameter must be declared before sign, because a
 * Kotlin default can only read earlier parameters.
 */
internal interface AppletStoreApi {

    /**
     * @brief 小程序操作接口
     */
    @GET("runtime/qrcode/app")
    fun parseAppletInfoFromWXQrCode(
        @Header("fin-applet-store-config-json") config: String,
        @Query("qrcode") qrcode: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = RequestSigner.signWithConfig(
            config, "qrcode=$qrcode", "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<ParsedAppletInfo>>

    @POST("runtime/build/app-info")
    fun getAppletBuildInfo(
        @Header("fin-applet-store-config-json") config: String,
        @Header("mop-device-id") mopDeviceId: String,
        @Header("hashcode") hashcode: String?,
        @Header("mop-qrcode-sign") qrcode: String,
        @Body appletInfoReq: AppletInfoReq
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * Path, headers and body match getAppletBuildInfo exactly. Only the declared response type
     * differs, wrapping FinStoreApp in EncryptInfo, so the caller must pick the variant that
     * matches the payload shape it expects.
     */
    @POST("runtime/build/app-info")
    fun getEncryptedAppletBuildInfo(
        @Header("fin-applet-store-config-json") config: String,
        @Header("mop-device-id") mopDeviceId: String,
        @Header("hashcode") hashcode: String?,
        @Header("mop-qrcode-sign") qrcode: String,
        @Body appletInfoReq: AppletInfoReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * This is a body-only POST with no signed query. Its response is always parsed as the
     * EncryptInfo wrapper, and it has no plain counterpart in this interface.
     */
    @POST("runtime/app/version/info")
    fun getAppletVersionInfo(
        @Header("fin-applet-store-config-json") config: String,
        @Header("mop-device-id") mopDeviceId: String,
        @Body appletInfoVersionReq: AppletInfoVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    /**
     * Only timestamp and uuid are signed here; the appId and version path segments are not part of
     * the sign input.
     */
    @GET("runtime/app/{appId}/{version}")
    fun getAppletInfo(
        @Header("fin-applet-store-config-json") config: String,
        @Header("mop-device-id") mopDeviceId: String,
        @Path("appId") appId: String,
        @Path("version") version: Int,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = RequestSigner.signWithConfig(
            config, "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * This is the plain counterpart of getEncryptedGrayApplet, with the same path, headers and
     * body.
     */
    @POST("runtime/gray-release/app")
    fun getGrayApplet(
        @Header("fin-applet-store-config-json") config: String,
        @Header("mop-device-id") mopDeviceId: String,
        @Header("hashcode") hashcode: String?,
        @Body grayAppletVersionReq: GrayAppletVersionReq
    ): Call<ApiResponse<FinStoreApp>>

    /**
     * This is the batch form of the gray-release lookup, and it has no hashcode header.
     * getEncryptedGrayAppletVersionBatch hits the same path and differs only in wrapping the
     * result in EncryptInfo.
     */
    @POST("runtime/gray-release/batch/app")
    fun getGrayAppletVersionBatch(
        @Header("fin-applet-store-config-json") config: String,
        @Header("mop-device-id") mopDeviceId: String,
        @Body grayAppletVersionBatchReq: GrayAppletVersionBatchReq
    ): Call<ApiResponse<GrayAppletVersionBatchResp>>

    @POST("runtime/gray-release/app")
    fun getEncryptedGrayApplet(
        @Header("fin-applet-store-config-json") config: String,
        @Header("mop-device-id") mopDeviceId: String,
        @Header("hashcode") hashcode: String?,
        @Body grayAppletVersionReq: GrayAppletVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    @POST("runtime/gray-release/batch/app")
    fun getEncryptedGrayAppletVersionBatch(
        @Header("fin-applet-store-config-json") config: String,
        @Header("mop-device-id") mopDeviceId: String,
        @Body grayAppletVersionBatchReq: GrayAppletVersionBatchReq
    ): Call<ApiResponse<EncryptInfo<GrayAppletVersionBatchResp>>>

    /**
     * sdkPlat has a default but the sdkVer after it does not, so callers must pass sdkVer by name
     * or supply sdkPlat as well. Both are signed together with timestamp and uuid, while the three
     * headers are not.
     */
    @GET("runtime/latest-basic-pack")
    fun getLatestFrameworkInfo(
        @Header("fin-applet-store-config-json") config: String,
        @Header("mop-basic-pack-version") mopBasicPackVersion: String,
        @Header("organId") organId: String,
        @Query("sdkPlat") sdkPlat: String = "Android",
        @Query("sdkVer") sdkVer: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = RequestSigner.signWithConfig(
            config,
            "sdkPlat=$sdkPlat", "sdkVer=$sdkVer", "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<FrameworkInfo>>

    /**
     * The request is identical to getLatestFrameworkInfo, including the signed pieces; only the
     * response is read as EncryptInfo of FrameworkInfo.
     */
    @GET("runtime/latest-basic-pack")
    fun getLatestFrameworkInfoV2(
        @Header("fin-applet-store-config-json") config: String,
        @Header("mop-basic-pack-version") mopBasicPackVersion: String,
        @Header("organId") organId: String,
        @Query("sdkPlat") sdkPlat: String = "Android",
        @Query("sdkVer") sdkVer: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = RequestSigner.signWithConfig(
            config,
            "sdkPlat=$sdkPlat", "sdkVer=$sdkVer", "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<EncryptInfo<FrameworkInfo>>>

    /**
     * @brief 在线搜索接口
     */
    @GET("runtime/search/app")
    fun searchApplets(
        @Header("fin-applet-store-config-json") config: String,
        @Query("searchText") searchText: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = RequestSigner.signWithConfig(
            config, "searchText=$searchText", "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<SearchAppletResponse>>

    /**
     * 上传文件的接口
     */
    @Multipart
    @POST("runtime/app/file/upload")
    fun uploadFile(
        @Header("fin-applet-store-config-json") config: String,
        @Query("fileCount") fileCount: Int,
        @Query("index") index: Int,
        @Query("originId") originId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = RequestSigner.signWithConfig(
            config,
            "fileCount=$fileCount", "index=$index", "originId=$originId",
            "timestamp=$timestamp", "uuid=$uuid"
        ),
        @Part file: MultipartBody.Part
    ): Call<ApiResponse<NetDiskUploadResponse>>

    /**
     * appId goes only into the path, and the sign covers just timestamp and uuid.
     */
    @GET("runtime/privacy/setting/get/{appId}")
    fun getAppletPrivacy(
        @Header("fin-applet-store-config-json") config: String,
        @Path("appId") appId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = RequestSigner.signWithConfig(
            config, "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<PrivacySetting>>

    /**
     * Signing works as in getAppletPrivacy, with appId again left out of the sign input.
     */
    @GET("runtime/privacy/doc/get/{appId}")
    fun getAppletPrivacyDoc(
        @Header("fin-applet-store-config-json") config: String,
        @Path("appId") appId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = RequestSigner.signWithConfig(
            config, "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<PrivacyDoc>>

    /**
     * deviceUuid is a caller-supplied value separate from the random per-request uuid, and both
     * are part of the sign input.
     */
    @GET("runtime/data-report/config")
    fun getReportConfig(
        @Header("fin-applet-store-config-json") config: String,
        @Query("deviceUuid") deviceUuid: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = RequestSigner.signWithConfig(
            config, "deviceUuid=$deviceUuid", "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<ReportConfig>>

    /**
     * This POST has no signed query. The Content-Encoding value is sent exactly as passed, so it
     * has to describe how the body bytes are actually encoded.
     */
    @POST("runtime/data-report/apm/private")
    fun reportPrivateApm(
        @Header("fin-applet-store-config-json") config: String,
        @Body privateReportReq: PrivateReportReq,
        @Header("Content-Encoding") content_encoding: String
    ): Call<ApiResponse<ReportConfig>>

    /**
     * isSign defaults to 0 and is always part of the sign input, whatever value is passed.
     */
    @GET("runtime/control/config-info")
    fun getLicenseConfig(
        @Header("fin-applet-store-config-json") config: String,
        @Query("isSign") isSign: Int = 0,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = RequestSigner.signWithConfig(
            config, "isSign=$isSign", "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<LicenseConfigCipherText>>

    /**
     * This overload of getLicenseConfig adds deviceId. A call passing only config resolves to the
     * other overload, because deviceId here has no default. A String as the second argument
     * selects this one, since the other overload expects an Int there.
     */
    @GET("runtime/control/config-info")
    fun getLicenseConfig(
        @Header("fin-applet-store-config-json") config: String,
        @Query("deviceId") deviceId: String,
        @Query("isSign") isSign: Int = 0,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = RequestSigner.signWithConfig(
            config, "deviceId=$deviceId", "isSign=$isSign", "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<LicenseConfigCipherText>>


    /**
     * This is a body-only POST with no signature query, and it returns a plain String payload
     * inside ApiResponse.
     */
    @POST("runtime/domain/crt")
    fun submitDomainCrt(
        @Header("fin-applet-store-config-json") config: String,
        @Body domainCrtReq: DomainCrtReq
    ): Call<ApiResponse<String>>


    /**
     * Both appId and currentUserId are signed along with timestamp and uuid. The favorite paths
     * use a different prefix from the runtime endpoints but still resolve against the same base
     * URL.
     */
    @GET("finclip-app-ext-svr/favorite/state")
    fun requestAppletFavoriteState(
        @Header("fin-applet-store-config-json") config: String,
        @Query("appId") appId: String,
        @Query("currentUserId") currentUserId: String,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = RequestSigner.signWithConfig(
            config,
            "appId=$appId", "currentUserId=$currentUserId", "timestamp=$timestamp", "uuid=$uuid"
        )
    ): Call<ApiResponse<AppletFavoriteStateResp>>

    /**
     * Add and remove, the next method, share request and response types and differ only by path;
     * neither carries a signed query.
     */
    @POST("finclip-app-ext-svr/favorite/add")
    fun addFavoriteApplet(
        @Header("fin-applet-store-config-json") config: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    @POST("finclip-app-ext-svr/favorite/del")
    fun removeFavoriteApplet(
        @Header("fin-applet-store-config-json") config: String,
        @Body req: AppletFavoriteStateChangeReq
    ): Call<ApiResponse<AppletFavoriteStateChangeResp>>

    /**
     * pageNo and pageSize are nullable, and both are signed between currentUserId and timestamp,
     * keeping the alphabetical key order.
     */
    @GET("finclip-app-ext-svr/favorite/list")
    fun requestFavoriteAppletList(
        @Header("fin-applet-store-config-json") config: String,
        @Query("currentUserId") currentUserId: String,
        @Query("pageNo") pageNo: Int?,
        @Query("pageSize") pageSize: Int?,
        @Query("timestamp") timestamp: Long = System.currentTimeMillis() / 1000,
        @Query("uuid") uuid: String = UUID.randomUUID().toString(),
        @Query("sign") sign: String = RequestSigner.signWithConfig(config,
            "currentUserId=$currentUserId",
            "pageNo=$pageNo",
            "pageSize=$pageSize",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    ): Call<ApiResponse<FavoriteAppletListResp>>

}
