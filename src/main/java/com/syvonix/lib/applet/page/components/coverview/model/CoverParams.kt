package com.syvonix.lib.applet.page.components.coverview.model

/**
 * Params of insert/update Text/Image/ScrollView, parsed by Gson; positions and sizes in dp.
 */
class CoverParams(
    val viewId: String = "",
    var parentId: String? = null,
    var fixed: Boolean? = null,
    var url: String? = null,
    var inKeyboardAccessory: Boolean? = null,
    var zIndex: Double? = null,
    var position: Position? = null,
    var style: Style? = null,
    var label: Label? = null
) {

    /** Takes every field that [params] sets. */
    fun update(params: CoverParams) {
        params.parentId?.let { parentId = it }
        params.fixed?.let { fixed = it }
        params.url?.let { url = it }
        params.inKeyboardAccessory?.let { inKeyboardAccessory = it }
        params.zIndex?.let { zIndex = it }
        params.position?.let { position = it }
        params.style?.let { style = it }
        params.label?.let { label = it }
    }

    class Position(
        val left: Double? = null,
        val top: Double? = null,
        val width: Double? = null,
        val height: Double? = null,
        val offsetLeft: Double? = null,
        val offsetTop: Double? = null
    )

    class Style(
        val bgColor: String? = null,
        val borderColor: String? = null,
        val borderWidth: Double? = null,
        val borderRadius: Double? = null,
        val padding: List<Double>? = null,
        val scaleX: Float? = null,
        val scaleY: Float? = null,
        val rotate: Float? = null,
        val opacity: Float? = null
    )

    class Label(
        val content: String? = null,
        val color: String? = null,
        val fontSize: Double? = null,
        val fontWeight: String? = null,
        val lineHeight: Double? = null,
        val letterSpacing: Double? = null,
        val textAlign: String? = null,
        val whiteSpace: String? = null,
        val lineBreak: String? = null
    )
}
