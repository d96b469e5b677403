/*
 * Menu and navigation tests on a logged-in launch. They cover sliding the side menu, opening web
 * pages from menu entries, and the map and home entries. They also cover logout, the back key on
 * each page, and which permissions a launch requests. Slide animations are finished by moving the
 * main looper's clock forward.
 */
package jalsavel.jp.co.porsche

import android.Manifest
import android.content.pm.ActivityInfo
import android.os.Environment
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    /**
     * Moves the main looper's clock forward 400 ms so the slide animation completes.
     */
    private fun animate() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))

    @Test
    fun menuIconSlidesTheMenuOrSendsBackAndEntriesOpenTheirPages() {
        val activity = Host.launchLoggedIn("menu-user")
        val menu = activity.findViewById<View>(R.id.containerMenu)
        val icon = activity.findViewById<View>(R.id.textViewMenuIcon)
        // The menu starts off-screen to the left. The icon slides it to 0, and a click on the menu
        // slides it back to minus its width.
        assertTrue(menu.translationX < 0)
        Host.click(icon)
        animate()
        assertEquals(0f, menu.translationX)
        Host.click(menu)
        animate()
        assertEquals(-menu.width.toFloat(), menu.translationX)

        // Each entry shows its web page and sends the page's value in the script's datas. It also
        // shows the web fragment.
        val webEntries = mapOf(R.id.containerMenuUser to WebPage.Profile, R.id.buttonMenuBadge to WebPage.Incentive,
                R.id.buttonMenuNews to WebPage.News, R.id.buttonMenuGallery to WebPage.Gallery, R.id.buttonMenuLink to WebPage.Link)
        for ((id, page) in webEntries) {
            Host.click(activity.findViewById(id))
            assertEquals(PageType(webPage = page), Host.page())
            assertTrue(Host.scripts.last().contains("\"datas\":[\"${page.value}\"]"))
            assertFalse(activity.mWebViewFragment!!.isHidden)
        }
        // Once the page reports a header with "1", the menu icon sends back to the page instead of
        // sliding the menu.
        Host.fromPage(activity, "header", "リンク", "1")
        Thread.sleep(500)
        Host.click(icon)
        assertTrue(Host.scripts.last().contains("\"method\":\"back\""))

        Host.click(activity.findViewById(R.id.buttonMenuMap))
        assertEquals(NativePage.Route, Host.page().nativePage)
        assertTrue(activity.supportFragmentManager.fragments.any { it is RouteWebViewFragment })
        Host.click(activity.findViewById(R.id.buttonMenuHome))
        assertEquals(NativePage.Main, Host.page().nativePage)
        assertTrue(activity.mWebViewFragment!!.isHidden)
    }

    @Test
    fun logoutEndsTheSessionAndALaterLaunchLandsOnTop() {
        val activity = Host.launchLoggedIn("logout-user")
        val loading = mutableListOf<Boolean>()
        RootActivity.onRequestLoadingSubject.subscribe { loading.add(it) }
        Host.click(activity.findViewById(R.id.buttonMenuLogout))
        Host.waitUntil("Top") { Host.page().nativePage == NativePage.Top }
        // Logout shows the loading overlay, then hides it once.
        assertEquals(listOf(true, false), loading)
        assertNull(Store.userSubject.value!!.user_id)
        val menu = activity.findViewById<View>(R.id.containerMenu)
        val closed = menu.translationX
        Host.click(activity.findViewById(R.id.textViewMenuIcon))
        animate()
        // After logout the icon no longer moves the menu.
        assertEquals(closed, menu.translationX)
        Host.launch()
        Host.waitUntil("Top") { Host.page().nativePage == NativePage.Top }
        // A later launch sends no login, so the session is gone.
        assertTrue(Host.sent("login").isEmpty())
    }

    @Test
    fun backKeyOnEachPage() {
        val activity = Host.launchLoggedIn("back-user")
        fun back() = activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // The incentive detail is opened while loading. Back is consumed and leaves the detail
        // open until loading ends. The next back then closes it.
        Host.fromPage(activity, "incentive", "")
        Host.fromPage(activity, "loading", "1")
        assertTrue(back())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.containerIncentiveDetail).visibility)
        Host.fromPage(activity, "loading", "0")
        assertTrue(back())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.containerIncentiveDetail).visibility)

        Host.click(activity.findViewById(R.id.buttonMenuNews))
        assertTrue(back())
        assertTrue(Host.scripts.last().contains("\"method\":\"back\""))

        Host.click(activity.findViewById(R.id.buttonMenuHome))
        // The second button on Main switches to landscape. Back returns to Main in portrait.
        Host.click(activity.findViewById(R.id.buttonSecond))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(back())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NativePage.Main, Host.page().nativePage)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)

        Host.startDrive(activity)
        Host.waitUntil("Driving") { Host.page().nativePage == NativePage.Driving }
        // Back is consumed on Driving and does not leave the page.
        assertTrue(back())
        assertEquals(NativePage.Driving, Host.page().nativePage)
        Thread.sleep(500)
        Host.click(activity.findViewById(R.id.buttonFirst))
        Host.waitUntil("Result") { Host.page().nativePage == NativePage.Result }
        assertTrue(back())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NativePage.Main, Host.page().nativePage)

        // On Main, a full key press of back finishes the activity.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun launchAsksForLocationOnlyWhileDeniedAndForStorageWithTheDrivingLog() {
        // A launch asks only for location while it is not granted. With the driving log on it also
        // asks for storage. Once location is granted, nothing is requested.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(Host.launch()).lastRequestedPermission.requestedPermissions.toList())
        Config.DRIVING_LOG = true
        File(Environment.getExternalStorageDirectory(), "jalsavel_log.txt").mkdirs()
        try {
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    shadowOf(Host.launch()).lastRequestedPermission.requestedPermissions.toList())
        } finally {
            // The global flag is reset in finally so later tests start with the driving log off.
            Config.DRIVING_LOG = false
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertNull(shadowOf(Host.launch()).lastRequestedPermission)
    }
}
