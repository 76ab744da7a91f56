package com.syvonix.lib.applet.page.components.coverview.model

/** Params of removeTextView/ImageView/ScrollView. */
class RemoveParams(val viewId: String = "")
