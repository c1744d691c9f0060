package app.tasks

import android.os.StrictMode

/** What kind 0 applies to the thread that runs its task. */
class ThreadSettings(val priority: Int, val policy: StrictMode.ThreadPolicy?)
