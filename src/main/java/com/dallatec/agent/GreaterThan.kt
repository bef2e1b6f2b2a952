/*
 * Strict greater-than test on two doubles, usable as a function value.
 */
package com.dallatec.agent

internal object GreaterThan : (Double, Double) -> Boolean {
    override fun invoke(leftNumber: Double, rightNumber: Double): Boolean = leftNumber > rightNumber
}
