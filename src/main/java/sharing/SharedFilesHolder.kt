package sharing

import android.os.Handler
import android.os.Looper

/** Batches of shared files that kind 5 copied, and the app's listener that Dispatch hands them to. */
object SharedFilesHolder {
    val handler = Handler(Looper.getMainLooper())
    val pending = ArrayList<ArrayList<Map<String, String>>>()

    @Volatile
    var listener: ((List<Map<String, String>>) -> Unit)? = null
}
