package startup

import android.content.Context
import cache.Settings

/** Records that start-up step [step] has run. */
class InitTask(private val context: Context, private val step: Int) : Runnable {
    override fun run() {
        Settings(context).setFlag("init_step_$step", true)
    }
}
