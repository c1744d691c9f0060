package executor

import android.os.Handler

/** Owns the queue on which kind 13 posts its Refresh. */
class Executor(val queue: Handler)
