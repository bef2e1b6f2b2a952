/*
 * Inclusive test: true when left is at most right; NaN yields false.
 */
package com.dallatec.agent

internal object LessOrEqual : (Double, Double) -> Boolean {
    override fun invoke(leftNumber: Double, rightNumber: Double): Boolean = leftNumber <= rightNumber
}
