package app.util

import com.syvonix.lib.applet.client.FinAppTrace
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keyed by UnZipTask.toString(), which leaves out the callback. Each list holds every task waiting
 * on that same unzip.
 */
internal val unZipTasks: ConcurrentHashMap<String, CopyOnWriteArrayList<UnZipTask>> by lazy {
    ConcurrentHashMap<String, CopyOnWriteArrayList<UnZipTask>>()
}

fun unzip(
    zipFilePath: String?,
    destinationPath: String?,
    password: String? = null,
    renameFiles: Map<String, String>? = null,
    callback: Callback? = null
) {
    enqueue(
        UnZipTask(
            zipFilePath = zipFilePath,
            destinationPath = destinationPath,
            password = password,
            renameFiles = renameFiles,
            callback = callback
        )
    )
}

/**
 * The task joins the list before start(), so the notify methods, which look the list up by key,
 * also reach its own callback. One unzip runs at a time: a call waits for the one running, so
 * that no two extract the same archive at once.
 */
fun enqueue(unZipTask: UnZipTask): Unit = synchronized(unZipTasks) {
    FinAppTrace.d("ZipUtil", "unzipFile ${unZipTasks.size}")
    val key = unZipTask.toString()
    var list = unZipTasks[key]

    if (list == null) {
        FinAppTrace.d("ZipUtil", "unzipFile list == null")
        list = CopyOnWriteArrayList<UnZipTask>()
        unZipTasks[key] = list
    }

    // An equal task already running only gets queued for its result; otherwise the task is started.
    if (list.contains(unZipTask)) {
        FinAppTrace.d("ZipUtil", "unzipFile contains $unZipTask, ${unZipTasks.size}, ${list.size}")
        list.add(unZipTask)
    } else {
        FinAppTrace.d("ZipUtil", "unzipFile not contains $unZipTask, ${unZipTasks.size}, ${list.size}")
        list.add(unZipTask)
        unZipTask.start()
    }
}
