/*
 * Base for content shown in a NativeContentFragment; subclasses lay out views in setup and
 * override the button callbacks, which default to doing nothing.
 */
package jalsavel.jp.co.porsche

import io.reactivex.disposables.CompositeDisposable

open class NativeContentBase(var controller: NativeContentFragment) {

    val mCompositeDisposable = CompositeDisposable()

    init {
        // Runs before subclass property initializers, so overrides must not depend on subclass
        // fields.
        setup()
    }

    open fun setup() {

    }

    open fun onFirstButton() {

    }

    open fun onSecondButton() {

    }

    open fun onHomeButton() {

    }

    open fun onIncentiveDetailButton() {

    }

    open fun onFacebookButton() {

    }

    open fun onTwitterButton() {

    }

    open fun dispose() {

    }

}
