package fragment.flow

// Plain holders for the flow combinators of AppUtilsKt; each keeps what it is given.

interface Flow

/**
 * AllFlow and AnyFlow hold the caller's list itself, not a copy.
 */
class AllFlow(val flows: List<Flow>) : Flow

class AnyFlow(val flows: List<Flow>) : Flow

class LimitedFlow(val time: Long, val flow: Flow) : Flow
