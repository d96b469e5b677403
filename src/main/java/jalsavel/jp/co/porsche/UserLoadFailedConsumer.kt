/*
 * On any error, clears the loading flag and shows Top without inspecting the throwable.
 */
package jalsavel.jp.co.porsche

import io.reactivex.functions.Consumer

internal object UserLoadFailedConsumer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        RootActivity.onRequestLoadingSubject.onNext(false)
        RootActivity.onPageTypeSubject.onNext(PageType(NativePage.Top))
    }
}
