package futures

import java.util.concurrent.Future

/** Carries the future that kind 1 completes. */
class Wrapper<T : Future<R>, R>(val future: T)
