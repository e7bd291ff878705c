/*
 * Returns a random double at least from and below until.
 */
package util.random

import kotlin.random.Random

object RandomGenerator {
    fun nextDouble(from: Double, until: Double): Double = Random.nextDouble(from, until)
}
