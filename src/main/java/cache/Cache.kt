package cache

import records.Record

/** Gives kind 13 the record whose last value it updates. */
class Cache(val holder: Holder) {
    class Holder(val record: Record)
}
