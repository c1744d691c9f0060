package handlers

import android.os.Handler
import android.os.Looper

object HandlerCompat {
    /** An asynchronous Handler, whose messages are not held back by sync barriers (SDK 28+). */
    fun createHandler(looper: Looper): Handler = Handler.createAsync(looper)
}
