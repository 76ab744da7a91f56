package com.syvonix.lib.applet.modules.common

import android.app.Application
import android.content.Context
import applet.store.api.createAppletStoreApi
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.LicenseConfigCipherText
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The licence configuration of one store server. l() fetches it (runtime/control/config-info);
 * the server sends it encrypted, and only the licence service can decrypt it. The last one
 * received is kept, still encrypted, in the preferences per apiServer, so it holds from the next
 * start on. While there is none, nothing is allowed.
 */
class LicenseConfigManager(
    private val application: Application,
    private val storeConfig: FinStoreConfig
) : StoreRuntime {

    private val preferences = application.getSharedPreferences("fin_applet_license_config", Context.MODE_PRIVATE)

    private val preferenceKey = storeConfig.apiServer + "_licenseConfig"

    @Volatile
    private var licenseConfig: LicenseConfig? = decode(preferences.getString(preferenceKey, null))

    override fun getLicenseConfig(): LicenseConfig? = licenseConfig

    override fun isEnabled(): Boolean = licenseConfig?.config?.enabled == true

    /**
     * True when starting applets is limited to listed apps and devices.
     */
    fun g(): Boolean = licenseConfig?.config?.restricted == true

    /**
     * True when this host app is one of the listed apps.
     */
    fun i(): Boolean = licenseConfig?.config?.bundleIds?.contains(application.packageName) == true

    /**
     * True when the SDK may start applets at all.
     */
    fun j(): Boolean = isEnabled()

    /**
     * True when this device is one of the listed devices.
     */
    fun k(): Boolean {
        val deviceIds = licenseConfig?.config?.deviceIds ?: return false
        return deviceIds.contains(DeviceIdProvider(application).getDeviceId())
    }

    /**
     * Fetches the licence configuration. A reply that decrypts to a configuration replaces the one
     * held; anything else leaves it as it was.
     */
    fun l() {
        val deviceId = DeviceIdProvider(application).getDeviceId()
        createAppletStoreApi().getLicenseConfig(gSon.toJson(storeConfig), deviceId)
            .enqueue(object : Callback<ApiResponse<LicenseConfigCipherText>> {
                override fun onResponse(
                    call: Call<ApiResponse<LicenseConfigCipherText>>,
                    response: Response<ApiResponse<LicenseConfigCipherText>>
                ) {
                    val cipherText = response.body()?.data?.cipherText
                    val config = if (response.isSuccessful) decode(cipherText) else null
                    if (config == null) {
                        FinAppTrace.e(TAG, "getLicenseConfig failed: ${response.code()}")
                        return
                    }
                    licenseConfig = config
                    preferences.edit().putString(preferenceKey, cipherText).apply()
                }

                override fun onFailure(call: Call<ApiResponse<LicenseConfigCipherText>>, t: Throwable) {
                    FinAppTrace.e(TAG, "getLicenseConfig failed: ${t.localizedMessage}")
                }
            })
    }

    /**
     * Decrypts with the licence service (SM first, then the other cipher, as for other server
     * data) and parses the JSON; null when either step fails.
     */
    private fun decode(cipherText: String?): LicenseConfig? {
        if (cipherText.isNullOrBlank()) {
            return null
        }
        return try {
            val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
            val json = licenseService.decodeKeyBySMx(cipherText, cipherText.length)
                .takeUnless { it.isNullOrBlank() }
                ?: licenseService.decodeKey(cipherText, cipherText.length)
            if (json.isNullOrBlank()) null else gSon.fromJson(json, LicenseConfig::class.java)
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "decode license config failed: ${e.localizedMessage}")
            null
        }
    }

    private companion object {
        const val TAG = "LicenseConfigManager"
    }
}
