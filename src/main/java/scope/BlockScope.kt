/*
 * Declares a scope for registering select clauses of zero, one and two parameters, plus a timeout,
 * each with a suspend block that produces R; since R is an in-parameter, a BlockScope<Any> can
 * stand where a BlockScope<String> is expected.
 */
package scope

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.selects.SelectClause0
import kotlinx.coroutines.selects.SelectClause1
import kotlinx.coroutines.selects.SelectClause2

interface BlockScope<in R> {
    // Same as runWithParam with a null parameter
    fun <P, Q> SelectClause2<P?, Q>.transformAndRun(block: suspend (Q) -> R) {
        // Available only for clauses whose parameter type is nullable, so null is a valid P.
        runWithParam(null, block)
    }

    @ExperimentalCoroutinesApi
    fun runWithTimeout(timeMillis: Long, block: suspend () -> R)

    fun <Q> SelectClause1<Q>.runOnValue(block: suspend (Q) -> R)

    fun SelectClause0.runOnTarget(block: suspend () -> R)

    fun <P, Q> SelectClause2<P, Q>.runWithParam(param: P, block: suspend (Q) -> R)
}
