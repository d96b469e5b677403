/*
 * Rx predicate passing only true values through a Boolean stream.
 */
package jalsavel.jp.co.porsche

import io.reactivex.functions.Predicate

private object NativeViewReadyPredicate : Predicate<Boolean> {
    override fun test(it: Boolean): Boolean {
        return it
    }
}
