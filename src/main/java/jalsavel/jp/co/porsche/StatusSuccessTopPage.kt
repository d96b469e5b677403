/*
 * Rx consumer that ignores the status and shows Top.
 */
package jalsavel.jp.co.porsche

import io.reactivex.functions.Consumer

private object StatusSuccessTopPage : Consumer<Model.Status> {
    override fun accept(it: Model.Status) {
        ShowTopPageAction.invoke()
    }
}
