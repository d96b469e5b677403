/*
 * Clears the loading flag and switches the page type to Top.
 */
package jalsavel.jp.co.porsche

internal object ShowTopPageAction : () -> Unit {
    override fun invoke() {
        RootActivity.onRequestLoadingSubject.onNext(false)
        RootActivity.onPageTypeSubject.onNext(PageType(NativePage.Top))
    }
}
