/*
 * Launches RootActivity against the server replacement and waits until the loading overlay is
 * hidden and a page other than the reset PageType() is chosen. It then prints that page, giving
 * the native page before the web page.
 */
package jalsavel.jp.co.porsche

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start command (README): launches the app against the API server replacement and prints the page shown. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = Host.launch()
        Host.waitUntil("the page to settle") {
            activity.findViewById<View>(R.id.containerLoading).visibility != View.VISIBLE && Host.page() != PageType()
        }
        println("Page shown: " + (Host.page().nativePage ?: Host.page().webPage))
    }
}
