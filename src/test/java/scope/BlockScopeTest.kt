/*
 * Checks that transformAndRun on a two-parameter select clause reaches runWithParam with a null
 * parameter. The scope object records each param and ignores every block, so only the argument
 * passed is observed.
 */
package scope

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.SelectClause0
import kotlinx.coroutines.selects.SelectClause1
import kotlinx.coroutines.selects.SelectClause2
import org.junit.Assert.assertEquals
import org.junit.Test

class BlockScopeTest {

    @Test
    fun transformAndRunRunsWithANullParameter() {
        val params = mutableListOf<Any?>()
        val scope = object : BlockScope<Unit> {
            @ExperimentalCoroutinesApi
            override fun runWithTimeout(timeMillis: Long, block: suspend () -> Unit) {}

            override fun <Q> SelectClause1<Q>.runOnValue(block: suspend (Q) -> Unit) {}

            override fun SelectClause0.runOnTarget(block: suspend () -> Unit) {}

            override fun <P, Q> SelectClause2<P, Q>.runWithParam(param: P, block: suspend (Q) -> Unit) {
                params += param
            }
        }
        with(scope) {
            // onSend of a Channel<String?> is a SelectClause2 whose element type is nullable, so
            // null is an allowed parameter.
            Channel<String?>().onSend.transformAndRun {}
        }
        // Exactly one call, with null as its param.
        assertEquals(listOf(null), params)
    }
}
