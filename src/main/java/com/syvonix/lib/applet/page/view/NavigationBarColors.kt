package com.syvonix.lib.applet.page.view

/**
 * The title colour and background colour a page's navigation bar was last given.
 */
class NavigationBarColors(val textColor: Int, val backgroundColor: Int)
