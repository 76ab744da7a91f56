package app.display

/**
 * The string helpers of StringUtils.kt, called through their file's name.
 */
object StringUtils {

    fun ifEmptyOrElse(text: String?, defaultValueProvider: (String?) -> String): String =
        text.ifEmptyOrElse(defaultValueProvider)

    fun orDefaultText(text: String?, defaultValue: String): String = text.orDefaultText(defaultValue)

    fun isNotEmptyText(text: CharSequence?): Boolean = text.isNotEmptyText()

    fun isWebUrl(text: String?): Boolean = text.isWebUrl()

    fun getPageName(path: String?): String = path.getPageName()

    fun withHtmlSuffix(path: String?): String = path.withHtmlSuffix()

    fun fileExt(path: String): String? = path.fileExt()

    fun replaceApplet(text: String, enterpriseText: String?): String = text.replaceApplet(enterpriseText)
}
