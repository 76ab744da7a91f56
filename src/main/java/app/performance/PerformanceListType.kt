/*
 * Captures List<Performance> as a runtime type for Gson, which cannot see erased generic
 * arguments.
 */
package app.performance

import com.syvonix.lib.applet.sdk.model.Performance
import com.google.gson.reflect.TypeToken

class PerformanceListType: TypeToken<List<Performance>>()
