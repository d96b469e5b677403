/*
 * Test host that runs the app under Robolectric against the API server replacement.
 * RecordingWebView keeps every script sent to the page, so tests can look for messages by method.
 * Host starts the server on first use and resets the shared subjects between launches. It binds
 * the app to one DrivingService that is kept while that service is running in the same
 * application. It then reports the page as loaded, as a real WebView would. Helpers sign users up,
 * drive the main looper until a condition holds, deliver the service's start command and simulate
 * GPS fixes on a private clock.
 */
package jalsavel.jp.co.porsche

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.widget.TextView
import android.webkit.WebView
import com.google.gson.Gson
import jalsavel.jp.co.porsche.server.ApiServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app gives a WebView, where Robolectric keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Scripts are recorded before the default shadow handles them, so the order of sending is
        // kept.
        Host.scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/** The host's part: the API server replacement, the service binding and the page's load report. */
object Host {
    /**
     * by lazy starts the server the first time any test touches it.
     */
    val server: ApiServer by lazy { ApiServer().start() }
    val scripts = mutableListOf<String>()
    var service: DrivingService? = null
    private var launched: ActivityController<RootActivity>? = null

    fun launch(): RootActivity {
        // Touching server here makes sure it is started before the activity calls it.
        server
        // Disposing the previous activity's subscriptions stops it from reacting to the shared
        // subjects.
        launched?.get()?.mCompositeDisposable?.dispose()
        scripts.clear()
        // Both subjects outlive activities, so they are reset for each launch.
        RootActivity.onPageTypeSubject.onNext(PageType())
        Store.userSubject.onNext(Model.User())
        val app = RuntimeEnvironment.getApplication()
        // The service is reused only while it is running in the current application. Otherwise a
        // new one is built.
        service = service?.takeIf { it.isRunning && it.application === app } ?: Robolectric.buildService(DrivingService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, DrivingService::class.java), service!!.onBind(null))
        val activity = Robolectric.buildActivity(RootActivity::class.java).also { launched = it }.setup().get()
        val webView = activity.mWebViewFragment!!.mWebView!!
        // Robolectric does not load the page, so the load-finished callback is called by hand.
        shadowOf(webView).webViewClient.onPageFinished(webView, "file:///android_asset/dist/index.html#/")
        return activity
    }

    fun waitUntil(what: String, condition: () -> Boolean) {
        // The main looper is run on each pass, and the condition is checked every 10 ms for up to
        // 15 s.
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    fun launchLoggedIn(userId: String): RootActivity {
        signUp(userId)
        return launch().also { waitUntil("Main") { page().nativePage == NativePage.Main } }
    }

    /** The bridge the fragment registers, called as the bundled page calls it. */
    fun bridge(activity: RootActivity) =
            shadowOf(activity.mWebViewFragment!!.mWebView!!).getJavascriptInterface("AndroidAppInterface") as WebViewFragment.JavascriptInterface

    /**
     * Sends an event as the bundled page would, then runs the queued main-thread work.
     */
    fun fromPage(activity: RootActivity, method: String, vararg datas: String) {
        bridge(activity).callback(Gson().toJson(WebViewFragment.EventData("web", method, datas.toList())))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun click(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Seconds of simulated time, shared by all moves in the process.
     */
    private var clock = 0L

    /** Taps スタート on Main and runs the service's start as Android does. */
    fun startDrive(activity: RootActivity, grant: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click(activity.findViewById(R.id.buttonFirst))
        // Robolectric only records the started service, so its start command is delivered here.
        service!!.onStartCommand(shadowOf(app).nextStartedService, 0, 1)
    }

    /** Delivers a GPS fix the given seconds after the previous one, once the last post has been answered. */
    fun move(lat: Double, lng: Double, seconds: Long = 60) {
        // A fixed 200 ms pause gives the previous post time to be answered.
        Thread.sleep(200)
        clock += seconds
        val locationManager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            // For example, with seconds = 60 the first move sets time to the base plus 60 000 ms
            // and elapsedRealtimeNanos to 60 000 000 000.
            time = 1_700_000_000_000L + clock * 1000
            elapsedRealtimeNanos = clock * 1_000_000_000L
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the first history the server holds for the user, or null if there is none.
     */
    fun history(userId: String) = server.histories.values.firstOrNull { it.userId == userId }

    fun dialogMessage(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    fun page(): PageType = RootActivity.onPageTypeSubject.value!!

    /**
     * Matches the JSON text "method":"<method>" inside recorded scripts.
     */
    fun sent(method: String): List<String> = scripts.filter { it.contains("\"method\":\"$method\"") }

    /** Signs up a user on the server replacement and leaves its session in the app's cookie jar. */
    fun signUp(userId: String, name: String = "テスト太郎", place: String = "東京都") {
        server
        // init runs first so that the signup reply's session cookie goes into the stored jar.
        Api.init(RuntimeEnvironment.getApplication())
        Api.request(Api.RequestData(1, "POST", "/api/signup", mapOf("user_id" to userId, "password" to "pw", "user_name" to name, "user_place" to place))).blockingGet()
    }
}
