package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.display.StringUtils
import app.display.toastOnUiThread
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.util.FileUtil
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.imageloader.loadImage
import java.io.File

/**
 * Full-screen pager over images and videos. Local files are shown only from inside the store
 * directory it is given; a tap on an image closes it.
 */
class MediaViewerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.mediaViewer)
        @Suppress("UNCHECKED_CAST")
        val medias = intent.getSerializableExtra(EXTRA_MEDIAS) as? ArrayList<MediaViewerData> ?: arrayListOf()
        val storeDir = File(intent.getStringExtra(EXTRA_STORE_DIR).orEmpty()).canonicalPath + File.separator
        val pager = findViewById<ViewPager>(ViewIds.mediaViewerPager)!!
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = medias.size

            override fun isViewFromObject(view: View, `object`: Any) = view === `object`

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val media = medias[position]
                val web = StringUtils.isWebUrl(media.url)
                val allowed = web || File(media.url).canonicalPath.startsWith(storeDir)
                val view = if (media.type == 2) VideoView(this@MediaViewerActivity).apply {
                    setMediaController(MediaController(context).also { it.setAnchorView(this) })
                    if (allowed) setVideoURI(if (web) Uri.parse(media.url) else Uri.fromFile(File(media.url)))
                } else ImageView(this@MediaViewerActivity).apply {
                    setBackgroundColor(Color.BLACK)
                    if (allowed) context.loadImage(this, media.url)
                    setOnClickListener { finish() }
                    if (allowed && media.showMenu) setOnLongClickListener { showSaveMenu(media.url); true }
                }
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }
        }
        pager.currentItem = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(0, (medias.size - 1).coerceAtLeast(0))
    }

    /** Offers to copy the image into DCIM/Camera. */
    private fun showSaveMenu(url: String) {
        val items = listOf<MenuItem>(
            BottomSheetMenuItem(this, 0, getString(StringIds.saveImage), null),
            BottomSheetMenuItem(this, 1, getString(StringIds.CANCEL), null)
        )
        BottomSheet.Builder(this).setMenuItems(items).setListener(object : BottomSheetListener {
            override fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?) {}

            override fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int) {}

            override fun onSheetItemSelected(bottomSheet: BottomSheet, item: MenuItem, `object`: Any?) {
                if (item.itemId == 0) ImageLoader.get(this@MediaViewerActivity).load(url, object : FileCallback {
                    override fun onLoadSuccess(r: File) {
                        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
                        val ext = FileUtil.getFileExtension(url).ifEmpty { ".jpg" }
                        val mime = FileUtil.getMimeType(this@MediaViewerActivity, Uri.fromFile(File("x$ext"))) ?: "image/jpeg"
                        dir.mkdirs()
                        val saved = FileUtil.saveToPublicDirectory(this@MediaViewerActivity, r, dir, "${System.currentTimeMillis()}$ext", mime)
                        toastOnUiThread(if (saved) StringIds.saveImageSuccess else StringIds.saveImageFailed)
                    }

                    override fun onLoadFailure() = toastOnUiThread(StringIds.saveImageFailed)
                })
            }
        }).show()
    }

    companion object {
        private const val EXTRA_MEDIAS = "medias"
        private const val EXTRA_INDEX = "index"
        private const val EXTRA_STORE_DIR = "storeDir"

        /** Opens the viewer on medias[index]; [options] are the activity start options. */
        @JvmStatic
        fun start(activity: Activity, medias: ArrayList<MediaViewerData>, index: Int, options: Bundle?, storeDir: String) {
            val intent = Intent(activity, MediaViewerActivity::class.java)
                .putExtra(EXTRA_MEDIAS, medias)
                .putExtra(EXTRA_INDEX, index)
                .putExtra(EXTRA_STORE_DIR, storeDir)
            activity.startActivity(intent, options)
        }
    }
}
