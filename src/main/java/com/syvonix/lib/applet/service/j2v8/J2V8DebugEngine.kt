package com.syvonix.lib.applet.service.j2v8

import app.jsengine.AppService

/**
 * The V8 engine AppService picks in debug mode when the j2v8 debugger library is present. That
 * library is not part of this build, so the engine runs as [J2V8AsyncEngine].
 */
class J2V8DebugEngine(appService: AppService) : J2V8AsyncEngine(appService)
