/*
 * Creates a single shared StoreProvider for the process and hands out the stores built on the
 * Application context. Fixed stores are created lazily on first access. Domain and report stores
 * are kept in maps so that each organId or API host gets one instance that is reused on later
 * calls.
 */
package app.store3

import android.app.Application

/**
 * 文件存储的统一入口，按 organId / apiUrl 缓存对应的 store
 */
class StoreProvider private constructor(
    private val application: Application,
    private val debug: Boolean
) {

    companion object {

        @Volatile
        private var instance: StoreProvider? = null

        /**
         * Double-checked locking on the volatile field. After the first call, later application
         * and debug arguments are ignored.
         */
        fun getOrCreate(application: Application, debug: Boolean = true): StoreProvider {
            return instance ?: synchronized(this) {
                instance ?: StoreProvider(application, debug).also {
                    instance = it
                }
            }
        }

    }

    private val domainStores = mutableMapOf<String, DomainCrtStore>()
    private val reportStores = mutableMapOf<String, ReportEventStore>()
    /**
     * The debug flag decides whether applets are cached in memory, while used-applet lists are
     * never cached.
     */
    val appletStore by lazy { AppletStore(application, debug) }
    val usedAppletStore by lazy { UsedAppletStore(application, false) }
    val renderingCacheStore by lazy { RenderingCacheStore(application) }
    val privacySettingStore by lazy { PrivacySettingStore(application) }

    fun getDomainStore(organId: String): DomainCrtStore {
        return domainStores.getOrPut(organId) {
            DomainCrtStore(application, organId)
        }
    }

    fun getReportStore(apiUrl: String): ReportEventStore {
        val apiHost = apiUrl.removePrefix("https://")
            .removePrefix("http://")
        return reportStores.getOrPut(apiHost) {
            ReportEventStore(application, apiHost)
        }
    }
}
