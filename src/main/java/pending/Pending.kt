package pending

/** A task waiting for its slot; kind 3 stores the finished slot here and runs [completion]. */
class Pending(var slot: Slot?, val completion: Runnable)
