/*
 * Rx error consumer that ignores the error and shows Top.
 */
package jalsavel.jp.co.porsche

import io.reactivex.functions.Consumer

private object StatusErrorTopPage : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        ShowTopPageAction.invoke()
    }
}
