/*
 * Extends WebView so that releasing Enter runs a registered callback. The key event is then passed
 * on to the normal WebView handling. Only one callback is kept, and setting another replaces it.
 * With none set, keys behave as in a plain WebView.
 */
package jalsavel.jp.co.porsche

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.webkit.WebView

/**
 * A WebView that tells its callback when Enter is pressed.
 */
class WebViewEx : WebView {

    interface SimpleCallback {
        fun doCallback()
    }

    private var mEnterCallback: SimpleCallback? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle)

    fun setEnterCallback(callback: SimpleCallback) {
        mEnterCallback = callback
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_UP is checked, so one press triggers the callback once.
        if (event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
            mEnterCallback?.doCallback()
        }
        return super.dispatchKeyEvent(event)
    }
}
