/*
 * Rx predicate accepting only users whose status equals 1.
 */
package jalsavel.jp.co.porsche

import io.reactivex.functions.Predicate

internal object ActiveUserFilter : Predicate<Model.User> {
    override fun test(it: Model.User): Boolean {
        return it.status == 1
    }
}
