package com.syvonix.lib.applet.main;

import app.domain.DomainChecker;

/**
 * The applet context as the SDK's own modules see it: with the checker of the urls the applet
 * may reach. Java, for the property-form callers.
 */
public interface FinAppContextInner extends FinAppContext {

    DomainChecker getDomainChecker();

    /**
     * How the applet is run: split into packages (AppletLoader.isAppReady) or as a whole.
     */
    AppDataSource.AppletLoader getAppRuntime();
}
