/*
 * Decides whether a URL for downloads, uploads, requests, sockets or business pages may be used.
 * It does this by prefix-matching the URL against the runtime domain config's blacklist, whitelist
 * and per-type allow lists. Every check records the last URL seen for its type, which getUrlByType
 * returns afterwards. openExternalUrl starts an intent for dial links, the router scheme, two
 * fixed prefixes and the applet's configured schemes. It reports whether the URL should be kept
 * out of the page.
 */
package app.domain

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import app.ids.StringIds
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain

class DomainChecker(
    private val appContext: FinAppContext,
    private val domain: AppRuntimeDomain?,
    private val disableCheckDomain: Boolean
) {

    /**
     * Last URL passed to checkDomain per type key ("download", "upload", "request", "socket",
     * "business"); a later check of the same type overwrites it, and a null URL is stored as null.
     */
    private val urlMap: MutableMap<String, String?> = mutableMapOf()

    private fun checkDomain(
        type: String,
        url: String?,
        allowList: List<String>?
    ): DomainCheckResult {
        FinAppTrace.d(TAG, "checkDomain : $type $allowList $url")

        // Recorded before any early return, so URLs accepted because checking is off, and rejected
        // ones, are remembered too.
        urlMap[type] = url

        if (disableCheckDomain) {
            return DomainCheckResult.LEGAL
        }

        // A local applet is accepted outright only when it has no domain config; with a config it
        // goes through the normal checks.
        if (appContext.isLocalApplet && domain == null) {
            return DomainCheckResult.LEGAL
        }

        // The literal text "null" is treated like a missing URL.
        if (url.isNullOrBlank() || url == "null") {
            return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }

        // The blacklist is consulted before any allow list, so a blacklisted prefix wins even if
        // the whitelist holds ".*"; blank entries are skipped because every string starts with "".
        domain?.blacklist?.domains?.firstOrNull {
            it.isNotBlank() && url.startsWith(it)
        }?.let {
            FinAppTrace.d(TAG, "url in blacklist")
            return DomainCheckResult.ILLEGAL_IN_BLACKLIST
        }

        // ".*" is compared as a literal entry, not used as a regex, and acts as a wildcard for any
        // URL not blacklisted.
        if (domain?.whitelist?.domains?.contains(".*") == true) {
            FinAppTrace.d(TAG, "url is legal")
            return DomainCheckResult.LEGAL
        }

        // Per-type entries come first, then the general whitelist; the order only changes which
        // entry matches first, not the result.
        val list = (allowList ?: emptyList()) + (
            domain?.whitelist?.domains ?: emptyList()
        )

        // With no lists configured at all, every URL is rejected unless checking is disabled.
        if (list.isEmpty()) {
            FinAppTrace.d(TAG, "url not in domain list")
            return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }

        val matched = list.firstOrNull {
            it.isNotBlank() && url.startsWith(it)
        }
        if (matched == null) {
            FinAppTrace.d(TAG, "url not in domain list")
            return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }

        FinAppTrace.d(TAG, "url is legal")
        return DomainCheckResult.LEGAL
    }

    fun checkDownloadUrl(url: String?): DomainCheckResult {
        return checkDomain("download", url, domain?.service?.download)
    }

    fun checkUploadUrl(url: String?): DomainCheckResult {
        return checkDomain("upload", url, domain?.service?.upload)
    }

    fun checkRequestUrl(url: String?): DomainCheckResult {
        return checkDomain("request", url, domain?.service?.request)
    }

    fun checkSocketUrl(url: String?): DomainCheckResult {
        return checkDomain("socket", url, domain?.service?.socket)
    }

    /**
     * URLUtil.isNetworkUrl is true only for http and https, so other URLs (and null) are accepted
     * without being recorded in urlMap.
     */
    fun checkBusinessUrl(url: String?): DomainCheckResult {
        return if (URLUtil.isNetworkUrl(url)) {
            checkDomain("business", url, domain?.business?.domains)
        } else {
            DomainCheckResult.LEGAL
        }
    }

    /**
     * Returns true when the URL is not to be loaded in the page, whether or not an intent was
     * started.
     */
    fun openExternalUrl(context: Context, url: String): Boolean {
        // Opens the dialer with the number rather than calling it; a failed start is logged and
        // still reported as handled.
        if (url.startsWith("tel:")) {
            try {
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
            } catch (e: Exception) {
                e.printStackTrace()
                FinAppTrace.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
            }
            return true
        }

        val routerUrlScheme = context.getString(StringIds.appletRouterUrlScheme)

        if (url.startsWith(routerUrlScheme) || url.startsWith("alipay") || url.startsWith("weixin")) {
            try {
                val intent = Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                FinAppTrace.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
            }
            return true
        }

        // When the applet info has a scheme list, it replaces the config list entirely, even if it
        // is empty; the config list is used only when the applet list is null.
        if (appContext.finAppInfo.schemes != null) {
            appContext.finAppInfo.schemes.firstOrNull {
                url.startsWith(it)
            }?.let {
                try {
                    // Unlike the router branch, this intent adds FLAG_ACTIVITY_NEW_TASK.
                    val intent = Intent().setAction(Intent.ACTION_VIEW)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse(url))
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    FinAppTrace.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
                }
                return true
            }
        } else {
            appContext.finAppConfig.schemes?.firstOrNull {
                url.startsWith(it)
            }?.let {
                try {
                    val intent = Intent().setAction(Intent.ACTION_VIEW)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse(url))
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    FinAppTrace.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
                }
                return true
            }
        }

        return !url.startsWith("http") && url != "about:blank"
    }

    /**
     * Null if no check of that type has run yet, or if the last one got a null URL.
     */
    fun getUrlByType(type: String): String? {
        return urlMap[type]
    }

    companion object {
        private const val TAG = "DomainChecker"
    }
}
