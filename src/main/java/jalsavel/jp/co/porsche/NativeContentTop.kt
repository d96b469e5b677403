package jalsavel.jp.co.porsche

import android.view.View

class NativeContentTop(controller: NativeContentFragment) : NativeContentBase(controller) {
    override fun setup() {
        controller.mLogoView?.visibility = View.VISIBLE
        controller.mFirstButton?.text = "ログイン"
        controller.mSecondButton?.text = "登録する"
        controller.mFirstButton?.visibility = View.VISIBLE
        controller.mSecondButton?.visibility = View.VISIBLE
        controller.mContainerDriving?.visibility = View.INVISIBLE
        controller.mContainerResult?.visibility = View.INVISIBLE
        controller.mCopyRightView?.visibility = View.VISIBLE
    }

    /**
     * ログインボタン
     */
    override fun onFirstButton() {
        // Login and sign-up are web pages, so the native page stays null.
        RootActivity.onPageTypeSubject.onNext(PageType(null, WebPage.Login))
    }

    /**
     * 登録ボタン
     */
    override fun onSecondButton() {
        RootActivity.onPageTypeSubject.onNext(PageType(null, WebPage.Signup))
    }
}
