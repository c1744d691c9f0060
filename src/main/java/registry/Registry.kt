package registry

import session.Session

/** The open sessions, by path. */
object Registry {
    val cache = HashMap<String, Session>()
}
