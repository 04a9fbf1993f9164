/*
 * Function object adding two Ints; overflow wraps like plain Int addition.
 */
package gr.peldero.hellas.call

internal object AccStatsSum1 : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int = a + b
}
