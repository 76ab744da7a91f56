package app.packages

import app.display.StringUtils
import app.display.UiThreadUtils
import app.display.withHtmlSuffix
import app.ids.StringIds
import app.util.AppletStorageHelper
import app.util.Callback
import app.util.UrlUtils
import app.util.unzip
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

/**
 * The package cache of an applet split into packages: which package holds a page, where the
 * packages are unzipped, and the fetching of those not unzipped yet through the store client.
 */
class ElementStyles(private val activity: FinAppHomeActivity) {

    companion object {
        private const val MAIN_PACKAGE = "__APP__"

        /**
         * The meta file written beside a package's unzipped files (see MiniAppUnzipCallback), one
         * per package.
         */
        @JvmStatic
        fun getPackageMetaFileName(pack: Package?): String = "__subPackageConfig_${pack?.name}.json"
    }

    private val finAppInfo get() = activity.finAppletContainer.finAppInfo

    private val packages: List<Package> get() = finAppInfo.packages.orEmpty()

    private val injectedLinks = HashSet<String>()

    /**
     * The V8 engine is used only where its native library loads.
     */
    private val j2v8Enabled by lazy {
        try {
            System.loadLibrary("j2v8")
            true
        } catch (t: Throwable) {
            false
        }
    }

    fun isJ2V8Enabled() = j2v8Enabled

    fun getMainPackage(): Package? = packages.firstOrNull { it.name == MAIN_PACKAGE }

    /**
     * The package listing the page of [path]; a leading slash, the query and ".html" are ignored.
     */
    fun findPackage(path: String?): Package? {
        val pageName = StringUtils.getPageName(path?.removePrefix("/"))
        if (pageName.isEmpty()) return null
        return packages.firstOrNull { pack -> pack.pages?.any { StringUtils.getPageName(it) == pageName } == true }
    }

    fun getPackagesDir(): String = AppletStorageHelper.getMiniAppDir(
        activity, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion, finAppInfo.appId
    ).absolutePath

    @Synchronized
    fun isLinkInjected(link: String) = link in injectedLinks

    @Synchronized
    fun markLinksInjected(links: List<String>?) {
        links?.let { injectedLinks.addAll(it) }
    }

    /**
     * Gives the packages the page of [path] needs, unzipped: an independent package alone, else the
     * main package and then the page's; the main package when it lists no pages; page-not-found
     * (15006) when the packages list pages but not this one; 11004 when there is no package.
     */
    fun getPackages(path: String, callback: FinCallback<List<Package>>?) {
        val main = getMainPackage()
        val target = findPackage(path)
        if (target == null && !main?.pages.isNullOrEmpty()) {
            callback?.onError(15006, activity.getString(StringIds.fin_applet_page_not_found))
            return
        }
        val list = when {
            target == null -> listOfNotNull(main)
            target.independent == true || main == null || main == target -> listOf(target)
            else -> listOf(main, target)
        }
        if (list.isEmpty()) {
            callback?.onError(11004, "No subpackage found")
            return
        }
        loadPackages(list, { success, code, message ->
            if (success) callback?.onSuccess(list) else callback?.onError(code ?: -1, message)
        }) { pack -> callback?.onProgress(0, pack.name) }
    }

    /**
     * Downloads and unzips, one after another, the packages of [list] whose pages are not unzipped
     * yet, calling [onFetch] before each download; reports the first failure, or success once all
     * are there.
     */
    fun loadPackages(list: List<Package>, onResult: (Boolean, Int?, String?) -> Unit, onFetch: (Package) -> Unit = {}) {
        val pack = list.firstOrNull() ?: return onResult(true, null, null)
        val next = { loadPackages(list.drop(1), onResult, onFetch) }
        val dir = getPackagesDir()
        val pages = pack.pages
        if (!pages.isNullOrEmpty() && pages.all { File(dir, it.withHtmlSuffix()).isFile }) return next()
        onFetch(pack)
        activity.finAppletContainer.appletController.appletCache.downloadPackage(finAppInfo, pack, object : FinCallback<File> {
            override fun onSuccess(result: File) = UiThreadUtils.doAsync(this) {
                unzip(result.absolutePath, dir, UrlUtils.encode("miniprogram${finAppInfo.appId}"), null, object : Callback {
                    override fun onStarted() {
                    }

                    override fun onSuccess() {
                        File(dir, getPackageMetaFileName(pack)).writeText(PackageConfig.toJson(pack))
                        next()
                    }

                    override fun onFailure(msg: String) = onResult(false, 12000, msg)
                })
            }

            override fun onError(code: Int, error: String?) = onResult(false, code, error)

            override fun onProgress(status: Int, info: String?) {
            }
        })
    }
}
