/*
 * Drives RootActivity under Robolectric to check the link between native screens and the embedded
 * web page. Native buttons must send page messages into Host.scripts. Calls made through
 * Host.bridge(activity).requestApi must come back there as onCallbackApiResult scripts. Events fed
 * in with Host.fromPage must change views, orientation and started intents. Each test launches its
 * own activity and uses Host.waitUntil for asynchronous answers from ApiServer. Many checks read
 * Host.scripts.last() or nextStartedActivity, so they hold only when made right after the action
 * that produced the value.
 */
package jalsavel.jp.co.porsche

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebBridgeTest {

    /**
     * True while the web view fragment is not hidden; the !! turns a fragment that was never
     * created into a test error.
     */
    private fun webShown(activity: RootActivity) = !activity.mWebViewFragment!!.isHidden

    @Test
    fun topButtonsOpenLoginAndSignupPages() {
        val activity = Host.launch()
        // Checked only once the native page is Top, where buttonFirst and buttonSecond lead to the
        // login and signup pages.
        Host.waitUntil("Top") { Host.page().nativePage == NativePage.Top }
        Host.click(activity.findViewById(R.id.buttonFirst))
        assertTrue(webShown(activity))
        // A substring of the last script is matched, so the message must keep exactly this key
        // order, quoting and spacing.
        assertTrue(Host.scripts.last().contains("\"method\":\"page\",\"datas\":[\"/login\"]"))
        Host.click(activity.findViewById(R.id.buttonSecond))
        assertTrue(Host.scripts.last().contains("\"datas\":[\"/signup\"]"))
    }

    @Test
    fun signUpAndLogInThroughTheBridgeLoadTheUserIntoMain() {
        val activity = Host.launch()
        Host.waitUntil("Top") { Host.page().nativePage == NativePage.Top }
        Host.click(activity.findViewById(R.id.buttonSecond))
        val bridge = Host.bridge(activity)
        // ApiServer refuses signup with 400 unless all four fields are non-empty, and on success
        // logs the user in straight away.
        bridge.requestApi("""{"id":1,"method":"POST","path":"/api/signup","params":{"user_id":"bridge-user","password":"secret","user_name":"花子","user_place":"京都府"}}""")
        Host.waitUntil("sign-up answer") { Host.scripts.any { it.startsWith("onCallbackApiResult(1, '") } }
        bridge.requestApi("""{"id":2,"method":"POST","path":"/api/login","params":{"user_id":"bridge-user","password":"wrong"}}""")
        // A wrong password gets ApiServer's 401 text, which arrives as the third argument with an
        // empty body in the second; the web page stays shown.
        Host.waitUntil("refusal") { Host.scripts.any { it.startsWith("onCallbackApiResult(2, '', \"ユーザーID") } }
        assertTrue(webShown(activity))
        bridge.requestApi("""{"id":3,"method":"POST","path":"/api/login","params":{"user_id":"bridge-user","password":"secret"}}""")
        // A Base64 JSON body starting with {" begins with "ey", so this only checks that a JSON
        // answer came back.
        Host.waitUntil("log-in answer") { Host.scripts.any { it.startsWith("onCallbackApiResult(3, 'ey") } }
        // Main is reached only after the page reports the login and then asks for native page 1;
        // Store.userSubject must then hold the name given at signup.
        Host.fromPage(activity, "login", "bridge-user")
        Host.fromPage(activity, "native", "1")
        Host.waitUntil("Main") { Host.page().nativePage == NativePage.Main }
        assertEquals("花子", Store.userSubject.value!!.user_name)
        assertFalse(webShown(activity))
    }

    @Test
    fun requestApiAnswersTheBodyInBase64OrTheErrorText() {
        val activity = Host.launch()
        Host.bridge(activity).requestApi("""{"id":7,"method":"GET","path":"/api/config"}""")
        Host.waitUntil("answer") { Host.scripts.any { it.startsWith("onCallbackApiResult(7,") } }
        // Base64 has no single quote, so the text between the first two quotes is the whole body.
        val body = Host.scripts.first { it.startsWith("onCallbackApiResult(7,") }.substringAfter("'").substringBefore("'")
        // The leading status 1 is what ApiServer's ok puts ahead of the fields, here only rec.
        assertEquals("""{"status":1,"rec":{"distance":200.0}}""", String(Base64.decode(body, Base64.NO_WRAP)))
        Host.bridge(activity).requestApi("""{"id":8,"method":"GET","path":"/api/user","params":{"user_id":"nobody"}}""")
        // ApiServer's user helper answers 404 for an unknown user_id; the whole script, including
        // the trailing semicolon, must match.
        Host.waitUntil("error") { Host.scripts.contains("onCallbackApiResult(8, '', \"ユーザーが見つかりません\");") }
    }

    @Test
    fun eventsFromThePageDoWhatRootActivitySays() {
        val activity = Host.launchLoggedIn("events-user")
        val loading = activity.findViewById<View>(R.id.containerLoading)
        Host.fromPage(activity, "loading", "1")
        assertEquals(View.VISIBLE, loading.visibility)
        Host.fromPage(activity, "loading", "0")
        assertEquals(View.GONE, loading.visibility)
        // A callback that is not JSON must neither throw nor block the events after it, which the
        // following assertions still see.
        Host.bridge(activity).callback("{not json")
        Host.fromPage(activity, "landscape", "1")
        // Data "1" lets the screen rotate freely, and "0" locks it to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        Host.fromPage(activity, "landscape", "0")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        val icon = activity.findViewById<TextView>(R.id.textViewMenuIcon)
        Host.fromPage(activity, "header", "ニュース", "1")
        assertEquals("ニュース", activity.findViewById<TextView>(R.id.textViewHeaderTitle).text.toString())
        assertEquals("\ue801", icon.text.toString())
        Host.fromPage(activity, "header", "ニュース", "0")
        assertEquals("\ue810", icon.text.toString())
        Host.fromPage(activity, "share", "twitter", "https://x.example", "a b&c")
        // For twitter, the third argument is form-encoded into the share URL (space to +, & to
        // %26), and the page URL is left out.
        assertEquals("https://twitter.com/share?text=a+b%26c", shadowOf(activity).nextStartedActivity.dataString)
        Host.fromPage(activity, "share", "facebook", "https://x.example")
        // For facebook, the URL goes into u unencoded.
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https://x.example", shadowOf(activity).nextStartedActivity.dataString)
        Host.fromPage(activity, "incentive", "")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.containerIncentiveDetail).visibility)
        Host.fromPage(activity, "native", "0")
        assertEquals(NativePage.Main, Host.page().nativePage)
        // With an empty Model.User in Store, the same header call leaves the icon empty, and
        // native 1 leads to Top instead of staying on Main.
        Store.userSubject.onNext(Model.User())
        Host.fromPage(activity, "header", "ログイン", "0")
        assertEquals("", icon.text.toString())
        Host.fromPage(activity, "native", "1")
        assertEquals(NativePage.Top, Host.page().nativePage)
    }

    @Test
    fun linksOnThePageOpenOutsideAndRotationIsSentToThePage() {
        val activity = Host.launch()
        val webView = activity.mWebViewFragment!!.mWebView!!
        // Returning true keeps the web view from navigating; the link must instead open through an
        // ACTION_VIEW intent with the same URL.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "https://driving.example/news/1"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://driving.example/news/1", opened.dataString)
        // A copied configuration set to landscape must make the activity send an orientation
        // message to the page.
        activity.onConfigurationChanged(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertTrue(Host.scripts.last().contains("\"method\":\"orientation\",\"datas\":[\"landscape\"]"))
    }

    @Test
    fun routeMapLoadsAllRoutesInLandscapeAndSwitchesTabs() {
        val activity = Host.launchLoggedIn("route-user")
        // When logged in, buttonSecond opens the route map in landscape instead of the signup
        // page.
        Host.click(activity.findViewById(R.id.buttonSecond))
        val route = activity.supportFragmentManager.fragments.filterIsInstance<RouteWebViewFragment>().single()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        val webView = route.view!!.findViewById<WebViewEx>(R.id.webview)
        assertEquals(Config.API_BASE_URL + "/app/all/", shadowOf(webView).lastLoadedUrl)
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand;
        // route.loadedUrl is set only then.
        shadowOf(webView).webViewClient.onPageFinished(webView, Config.API_BASE_URL + "/app/all/")
        assertEquals(Config.API_BASE_URL + "/app/all/", route.loadedUrl)
        val session = Api.getLogin().blockingGet().session_id
        // The login session must be in CookieManager for the route URLs, because ApiServer filters
        // /app/myroutes/ by the user of the session cookie.
        assertTrue(CookieManager.getInstance().getCookie(Config.API_BASE_URL + "/app/myroutes/")!!.contains("session=$session"))
        val all = route.view!!.findViewById<Button>(R.id.buttonAllRoute)
        val mine = route.view!!.findViewById<Button>(R.id.buttonMyRoute)
        val headerBottom = activity.findViewById<View>(R.id.containerHeader).bottom
        for (control in listOf<View>(all, mine, route.view!!.findViewById(R.id.textViewCloseIcon))) {
            // Each control must be shown with its top at or below the header's bottom edge, so
            // none sits under the header.
            assertTrue(control.isShown && IntArray(2).also { control.getLocationOnScreen(it) }[1] >= headerBottom)
        }
        Host.click(mine)
        assertEquals(Config.API_BASE_URL + "/app/myroutes/", shadowOf(webView).lastLoadedUrl)
        // The selected tab's button is disabled, uses the selected drawable and black text, while
        // the other stays enabled.
        assertFalse(mine.isEnabled)
        assertEquals(R.drawable.right_round_selected_button_style, shadowOf(mine.background).createdFromResId)
        assertEquals(Color.BLACK, mine.currentTextColor)
        assertTrue(all.isEnabled)
        Host.click(all)
        assertEquals(Config.API_BASE_URL + "/app/all/", shadowOf(webView).lastLoadedUrl)
        assertFalse(all.isEnabled)
        assertTrue(mine.isEnabled)
        // Closing must restore portrait, return to Main and remove the route fragment.
        Host.click(route.view!!.findViewById(R.id.textViewCloseIcon))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(NativePage.Main, Host.page().nativePage)
        assertTrue(activity.supportFragmentManager.fragments.none { it is RouteWebViewFragment })
    }
}
