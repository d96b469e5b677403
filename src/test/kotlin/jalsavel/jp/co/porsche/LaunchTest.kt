/*
 * Launch tests: Top without a session, Main with one, only the live activity starting the service,
 * and Top when the server is down.
 */
package jalsavel.jp.co.porsche

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun withoutSessionShowsTopAfterLoadingAndSendsSetup() {
        val activity = Host.launch()
        // The loading overlay is visible right after launch and is hidden once Top is shown.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.containerLoading).visibility)
        Host.waitUntil("Top") { Host.page().nativePage == NativePage.Top }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.containerLoading).visibility)
        // The setup script sent to the page carries the API base URL.
        assertTrue(Host.sent("setup").single().contains(Config.API_BASE_URL))
        assertEquals("ログイン", activity.findViewById<TextView>(R.id.buttonFirst).text.toString())
    }

    @Test
    fun withSessionShowsMainAndTheUserInTheMenu() {
        Host.signUp("launch-user", "山田", "大阪府")
        val activity = Host.launch()
        Host.waitUntil("Main") { Host.page().nativePage == NativePage.Main }
        assertTrue(Host.sent("login").single().contains("launch-user"))
        // The user's name and place appear in the menu, each with an icon character added.
        assertEquals("\ue818山田", activity.findViewById<TextView>(R.id.textViewMenuUserName).text.toString())
        assertEquals("大阪府\ue812", activity.findViewById<TextView>(R.id.textViewMenuUserPlace).text.toString())
    }

    @Test
    fun onlyTheLiveActivityStartsTheServiceOnRequest() {
        Host.launch()
        // A second activity is built and destroyed. It must not react to the request.
        Robolectric.buildActivity(RootActivity::class.java).setup().destroy()
        val app = RuntimeEnvironment.getApplication()
        // Drains any services already recorded as started.
        while (shadowOf(app).nextStartedService != null) {}
        RootActivity.onRequestDrivingServiceSubject.onNext(true)
        // Counts every started service, so exactly one means that only the live activity answered.
        assertEquals(1, generateSequence { shadowOf(app).nextStartedService }.count())
    }

    @Test
    fun serverDownShowsTop() {
        Host.signUp("launch-down")
        Host.server.stop()
        try {
            Host.launch()
            Host.waitUntil("Top") { Host.page().nativePage == NativePage.Top }
        } finally {
            Host.server.start()
        }
    }
}
