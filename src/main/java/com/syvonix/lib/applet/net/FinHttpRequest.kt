package com.syvonix.lib.applet.net

/** A request made through [manager] (FinHttpManager.createRequest). */
class FinHttpRequest(val manager: FinHttpManager)
