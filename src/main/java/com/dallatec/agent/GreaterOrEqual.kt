/*
 * Inclusive test: true when left is at least right, e.g. 2.0 and 2.0.
 */
package com.dallatec.agent

internal object GreaterOrEqual : (Double, Double) -> Boolean {
    override fun invoke(leftNumber: Double, rightNumber: Double): Boolean = leftNumber >= rightNumber
}
