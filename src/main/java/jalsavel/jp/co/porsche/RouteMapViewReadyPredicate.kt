/*
 * Rx predicate letting only true Boolean values pass the filter.
 */
package jalsavel.jp.co.porsche

import io.reactivex.functions.Predicate

private object RouteMapViewReadyPredicate : Predicate<Boolean> {
    override fun test(it: Boolean): Boolean {
        return it
    }
}
