/*
 * Strict less-than test on two doubles as a function object; NaN yields false.
 */
package com.dallatec.agent

internal object LessThan : (Double, Double) -> Boolean {
    override fun invoke(leftNumber: Double, rightNumber: Double): Boolean = leftNumber < rightNumber
}
