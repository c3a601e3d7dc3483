/*
 * Adapts a Kotlin nullable function to RxJava's Func1 interface.
 */
package flipboard.service

import rx.functions.Func1

class FunctionAdapter<T, R>(private val function: Function1<T?, R?>) : Func1<T?, R?> {
    override fun call(t: T?): R? = function(t)
}
