package com.syvonix.lib.applet.rest.model

/**
 * The extension object of the gray-release requests. The SDK sends it empty (`{}`); the gray
 * rules read the version configs beside it.
 */
class Exp
