/*
 * String helpers for text defaults, URL checks, page paths, query parsing and applet wording. Null
 * and empty input are mostly treated alike, through TextUtils.isEmpty or isNullOrBlank, and most
 * helpers return non-null strings. applyAppletText and replaceApplet swap the word 小程序 for
 * configured wording. applyAppletText reads that wording from the current app config, or from the
 * FinAppClient config when there is no app config.
 */
package app.display

import android.text.TextUtils
import android.util.Patterns
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.AppContextHolder

fun String?.ifEmptyOrElse(defaultValueProvider: (String?) -> String): String {
    // The provider receives the original null or empty value, and its result is returned in that
    // case.
    return if (TextUtils.isEmpty(this)) defaultValueProvider(this) else this!!
}

fun String?.orDefaultText(defaultValue: String): String {
    return if (TextUtils.isEmpty(this)) defaultValue else this!!
}

fun CharSequence?.isNotEmptyText(): Boolean {
    return !TextUtils.isEmpty(this)
}

fun String?.isWebUrl(): Boolean {
    return Patterns.WEB_URL.matcher(this.orEmpty()).matches()
}

fun String?.isWebSocketUrl(): Boolean {
    return this?.run { startsWith("ws:") || startsWith("wss:") } ?: false
}

fun String?.getPageName(): String {
    return if (isNullOrBlank()) {
        ""
    } else {
        // Drops the query and a trailing .html, so pages/index.html?id=1 gives pages/index; if
        // nothing is left, the result is empty.
        substringBefore("?").removeSuffix(".html").run {
            if (isNullOrBlank()) "" else this
        }
    }
}

fun String?.withHtmlSuffix(): String {
    return if (isNullOrBlank()) {
        ""
    } else {
        substringBefore("?").run {
            when {
                isNullOrBlank() -> ""
                !endsWith(".html") -> "$this.html"
                else -> this
            }
        }
    }
}

fun CharSequence?.isFinFileUrl(): Boolean {
    return this?.startsWith("finfile://") == true
}

/**
 * 获取文件格式
 */
fun String.fileExt(): String? {
    // Only the last path segment is examined, so a dot in a directory name is ignored: a/b.c/file
    // gives null and a/x.PNG gives PNG.
    return substringAfterLast("/").substringAfterLast(".", "").ifBlank { null }
}

fun String.parseQuery(): Map<String, String> {
    return this
        .split("&")
        .mapNotNull {
            // Parts that don't split into exactly two pieces, such as a flag without = or a value
            // containing =, are dropped. Values are not URL-decoded, and a repeated key keeps its
            // last value.
            it.split("=").takeIf { p ->
                p.size == 2
            }?.run {
                get(0) to get(1)
            }
        }
        .toMap()
}

fun String?.applyAppletText(applet: String? = null): String {
    val appletText = if (AppContextHolder.hasAppConfig()) {
        AppContextHolder.getAppConfig().appletText
    } else {
        FinAppClient
            .getFinAppConfig()
            ?.appletText
    }

    // The applet text is swapped for the marker !@# before the replacement and restored
    // afterwards, so that phrase survives even when it contains 小程序. Text without 小程序, or with no
    // configured wording, comes back unchanged, and null comes back as an empty string.
    return if (this?.contains("小程序") == true && !appletText.isNullOrBlank()) {
        this
            .run {
                when (applet) {
                    null -> this
                    "" -> this
                    else -> this.replace(applet, "!@#")
                }
            }
            .replace("小程序", appletText)
            .run {
                when (applet) {
                    null -> this
                    "" -> this
                    else -> this.replace("!@#", applet)
                }
            }
    } else {
        this ?: ""
    }
}

/**
 *  自动替换 enterpriseText 文本
 */
fun String.replaceApplet(enterpriseText: String?): String {
    // With a null enterpriseText, the string is returned unchanged.
    return enterpriseText?.let { replace("小程序", it) } ?: this
}
