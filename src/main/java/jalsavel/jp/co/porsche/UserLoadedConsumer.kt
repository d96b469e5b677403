/*
 * On a received user, clears the loading flag and shows Main, ignoring the user itself.
 */
package jalsavel.jp.co.porsche

import io.reactivex.functions.Consumer

internal object UserLoadedConsumer : Consumer<Model.User> {
    override fun accept(it: Model.User) {
        RootActivity.onRequestLoadingSubject.onNext(false)
        RootActivity.onPageTypeSubject.onNext(PageType(NativePage.Main))
    }
}
