package scope

import markers.ApiMarker

interface BlockScope<in R> {
    // Same as runWithParam with a null parameter
    fun <P, Q> ParamTrigger<P?, Q>.transformAndRun(block: suspend (Q) -> R) {
        runWithParam(null, block)
    }

    @ApiMarker
    fun runWithTimeout(timeMillis: Long, block: suspend () -> R)

    fun <Q> ValueTrigger<Q>.runOnValue(block: suspend (Q) -> R)

    fun Trigger.runOnTarget(block: suspend () -> R)

    fun <P, Q> ParamTrigger<P, Q>.runWithParam(param: P, block: suspend (Q) -> R)
}
