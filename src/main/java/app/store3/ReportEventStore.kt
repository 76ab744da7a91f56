/*
 * Holds report events for one API host as an encrypted line-per-event list, keyed by event id. It
 * also tracks how many events are stored: saveAll and loadList set the count, append raises it,
 * and remove resets it to unknown.
 */
package app.store3

import android.content.Context
import com.syvonix.lib.applet.db.entity.ReportEvent

class ReportEventStore(context: Context, private val apiUrl: String) :
    ListFileStore<ReportEvent>(context) {

    /**
     * Null means unknown. Saving or loading a list sets it to that list's size, for example 3
     * after saving three events.
     */
    private var count: Int? = null

    fun append(entity: ReportEvent) {
        // An unknown count stays null because the safe call skips the increment, so appending does
        // not invent a total.
        count = count?.plus(1)
        super.appendEntity(entity)
    }

    override fun entityKey(entity: ReportEvent): String {
        return entity.id
    }

    override fun parseEntity(content: String): ReportEvent {
        return gson.fromJson(content, ReportEvent::class.java)
    }

    override fun getDirectory(): String {
        return "/reportevent/$apiUrl"
    }

    override fun remove(id: String) {
        count = null
        super.remove(id)
    }

    override fun load(id: String): List<ReportEvent>? {
        return loadList(id)
    }

    override fun saveAll(entity: List<ReportEvent>) {
        count = entity.size
        super.saveAll(entity)
    }

    override fun loadList(id: String): List<ReportEvent>? {
        val loadList = super.loadList(id)
        count = loadList?.size
        return loadList
    }
}
