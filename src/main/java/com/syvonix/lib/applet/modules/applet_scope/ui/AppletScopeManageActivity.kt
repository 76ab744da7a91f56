package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.syvonix.lib.applet.client.FinAppClient

/**
 * The host's privacy management screen: lists the applets that the user has used.
 */
class AppletScopeManageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val applets = FinAppClient.finAppManager?.usedApplets.orEmpty()
        setContentView(ListView(this).apply {
            adapter = ArrayAdapter(
                this@AppletScopeManageActivity,
                android.R.layout.simple_list_item_1,
                applets.map { it.name ?: it.id }
            )
        })
    }
}
