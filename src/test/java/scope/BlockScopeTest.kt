package scope

import org.junit.Assert.assertEquals
import org.junit.Test

class BlockScopeTest {

    @Test
    fun transformAndRunRunsWithANullParameter() {
        val params = mutableListOf<Any?>()
        val scope = object : BlockScope<Unit> {
            override fun runWithTimeout(timeMillis: Long, block: suspend () -> Unit) {}

            override fun <Q> ValueTrigger<Q>.runOnValue(block: suspend (Q) -> Unit) {}

            override fun Trigger.runOnTarget(block: suspend () -> Unit) {}

            override fun <P, Q> ParamTrigger<P, Q>.runWithParam(param: P, block: suspend (Q) -> Unit) {
                params += param
            }
        }
        with(scope) {
            object : ParamTrigger<String?, Int> {}.transformAndRun {}
        }
        assertEquals(listOf(null), params)
    }
}
