/*
 * Handles a menu icon tap according to the activity's current icon state. Menu slides the menu
 * view in, Return steps the web view back, and Hidden ignores the tap.
 */
package jalsavel.jp.co.porsche

import android.animation.ObjectAnimator
import android.view.View

internal class MenuIconStateAction(
    private val menu: View,
    private val icon: View,
    private val activity: RootActivity
) : () -> Unit {
    override fun invoke() {
        when (activity.onMenuIconStateSubject.value) {
            RootActivity.MenuIconState.Menu -> {
                // Animates translationX from the view's current x to 0 over 300 ms.
                val anim = ObjectAnimator.ofFloat(
                    menu,
                    "translationX",
                    menu.x,
                    0f
                )
                anim.duration = 300
                anim.start()
            }
            RootActivity.MenuIconState.Return -> {
                activity.mWebViewFragment?.back()
            }
            RootActivity.MenuIconState.Hidden -> {
            }
        }
    }
}
