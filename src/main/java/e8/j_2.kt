/*
 * Uses the same toString rule as i, but builds on c_2 and is not final, so subclasses may override
 * toString.
 */
package e8

import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

abstract class j_2(override val arity: Int, completion: c8.d_2<Any?>?) :
    c_2(completion), FunctionBase<Any?> {

    override fun toString(): String =
        if (completion == null)
            Reflection.renderLambdaToString(this)
        else
            super.toString()
}
