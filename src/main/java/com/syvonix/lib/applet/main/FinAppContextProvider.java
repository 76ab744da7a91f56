package com.syvonix.lib.applet.main;

/**
 * Implemented by the applet activities, so that views and APIs holding only a Context can reach
 * the applet's context ({@code (context as FinAppContextProvider).appContext}).
 */
public interface FinAppContextProvider {

    FinAppContext getAppContext();
}
