package com.syvonix.lib.applet.main

import androidx.appcompat.app.AppCompatActivity

/**
 * The activity that hosts an applet. FinAppAIDLRouter starts one of the nested subclasses:
 * `AppHome<n>` runs in the applet process ":FinApp<n>", `MainHome<n>` in the main process
 * (single-process mode). FinAppProcessPool builds their names from the last digit.
 */
open class FinAppHomeActivity : AppCompatActivity(), FinAppContextProvider {

    /**
     * The applet this activity runs. A field for the Java callers (AppletPageView), made with the
     * activity; it reads the launch intent only when first asked for the applet's data.
     */
    @JvmField
    val finAppletContainer: FinAppletContainer = FinAppletContainer(this)

    override fun getAppContext(): FinAppContext = finAppletContainer.appContext

    class AppHome0 : FinAppHomeActivity()

    class AppHome1 : FinAppHomeActivity()

    class AppHome2 : FinAppHomeActivity()

    class AppHome3 : FinAppHomeActivity()

    class AppHome4 : FinAppHomeActivity()

    class MainHome0 : FinAppHomeActivity()

    class MainHome1 : FinAppHomeActivity()

    class MainHome2 : FinAppHomeActivity()

    class MainHome3 : FinAppHomeActivity()

    class MainHome4 : FinAppHomeActivity()
}
