/*
 * Rx predicate matching a string exactly equal to WebPage.Empty.value.
 */
package jalsavel.jp.co.porsche

import io.reactivex.functions.Predicate

internal object EmptyPagePredicate : Predicate<String> {
    override fun test(it: String): Boolean {
        return it == WebPage.Empty.value
    }
}
