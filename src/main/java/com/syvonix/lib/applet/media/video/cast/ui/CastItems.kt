package com.syvonix.lib.applet.media.video.cast.ui

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.display.dp2pixels
import com.drakeet.multitype.ItemViewBinder
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice

/** The video to cast: [src] a web URL or an applet path, [position] the local position in ms. */
class VideoData(val src: String, val name: String?, val position: Int?)

/** Told when the cast device popup opens and closes. */
interface CastingUIActionListener {
    fun onPopupShow()
    fun onPopupHide()
}

/** A device row of the popup; [selected] marks the device being cast to. */
class CastDeviceItem(val name: String, val device: CastMediaDevice, var selected: Boolean = false)

/** A group title of the popup, with a spinner while the search is [loading]. */
class CastTitleItem(val title: String, var loading: Boolean)

class CastDeviceItemViewBinder(private val onClick: (CastDeviceItem) -> Unit) :
    ItemViewBinder<CastDeviceItem, CastDeviceItemViewBinder.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): Holder {
        val padding = 12.dp2pixels(parent.context)
        return Holder(TextView(parent.context).apply { setPadding(padding, padding, padding, padding) })
    }

    override fun onBindViewHolder(holder: Holder, item: CastDeviceItem) {
        holder.text.text = item.name
        holder.text.setTypeface(null, if (item.selected) Typeface.BOLD else Typeface.NORMAL)
        holder.text.setOnClickListener { onClick(item) }
    }
}

class CastTitleItemViewBinder : ItemViewBinder<CastTitleItem, CastTitleItemViewBinder.Holder>() {

    class Holder(view: LinearLayout, val title: TextView, val loading: ProgressBar) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): Holder {
        val context = parent.context
        val padding = 12.dp2pixels(context)
        val title = TextView(context)
        val loading = ProgressBar(context)
        val size = 16.dp2pixels(context)
        val row = LinearLayout(context).apply {
            setPadding(padding, padding, padding, 0)
            addView(title)
            addView(loading, LinearLayout.LayoutParams(size, size).apply { marginStart = padding })
        }
        return Holder(row, title, loading)
    }

    override fun onBindViewHolder(holder: Holder, item: CastTitleItem) {
        holder.title.text = item.title
        holder.loading.visibility = if (item.loading) View.VISIBLE else View.GONE
    }
}
