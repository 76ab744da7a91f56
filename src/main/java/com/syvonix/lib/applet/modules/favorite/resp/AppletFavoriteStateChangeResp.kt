package com.syvonix.lib.applet.modules.favorite.resp

/** Reply of favorite/add and favorite/del; success is the HTTP status, the data carries nothing. */
class AppletFavoriteStateChangeResp
