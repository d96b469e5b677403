package jalsavel.jp.co.porsche

import android.view.View

class NativeContentFirst(controller: NativeContentFragment) : NativeContentBase (controller) {

    override fun setup() {
        controller.mLogoView?.visibility = View.VISIBLE
        controller.mFirstButton?.visibility = View.INVISIBLE
        controller.mSecondButton?.visibility = View.INVISIBLE
        controller.mContainerDriving?.visibility = View.INVISIBLE
        controller.mContainerResult?.visibility = View.INVISIBLE
        controller.mCopyRightView?.visibility = View.INVISIBLE
    }

}
