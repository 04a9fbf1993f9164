/*
 * Function object returning the sum of two Ints, wrapping on overflow.
 */
package gr.peldero.hellas.call

internal object AccStatsSum2 : (Int, Int) -> Int {
    override fun invoke(a: Int, b: Int): Int = a + b
}
