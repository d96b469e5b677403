/*
 * Rx predicate passing only true values of a Boolean stream.
 */
package jalsavel.jp.co.porsche

import io.reactivex.functions.Predicate

private object WebViewReadyPredicate : Predicate<Boolean> {
    override fun test(it: Boolean): Boolean {
        return it
    }
}
