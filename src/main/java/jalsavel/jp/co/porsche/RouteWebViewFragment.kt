/*
 * Shows the API server's route pages in a WebView and switches between all routes and the user's
 * own routes with two tab-like buttons. A close icon returns to the main native page. onCreateView
 * requests landscape through RootActivity's shared subjects and copies the persisted login cookies
 * into the WebView. onViewCreated then configures the WebView, wires throttled click handlers and
 * loads the all-routes page. Each finished page URL is pushed into a BehaviorSubject that callers
 * read or observe. onDestroy requests portrait again and disposes the click subscriptions.
 */
package jalsavel.jp.co.porsche

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject

import okhttp3.HttpUrl

import java.util.concurrent.TimeUnit

class RouteWebViewFragment : Fragment() {
    /**
     * These are read when a button is clicked, so reassigning them changes what the next click
     * loads; the first load in onViewCreated uses ALL_ROUTE_URL as it is at that moment.
     */
    var MY_ROUTE_URL = Config.API_BASE_URL + "/app/myroutes/"
    var ALL_ROUTE_URL = Config.API_BASE_URL + "/app/all/"
    private var mWebView: WebView? = null
    private val mCompositeDisposable = CompositeDisposable()
    /**
     * Keeps the URL of the last finished page, and new subscribers to onLoadedObservable get that
     * latest value at once; before any page finishes they get the default.
     */
    private val onLoadedSubject : BehaviorSubject<String> = BehaviorSubject.createDefault("")
    val loadedUrl : String
        get() = onLoadedSubject.value
    val onLoadedObservable : Observable<String>
        get() = onLoadedSubject

    /**
     * Does the same two things as the close icon handler: requests portrait and tells RootActivity
     * to show the main native page.
     */
    fun close() {
        RootActivity.onRequestOrientationChangeSubject.onNext(RootActivity.OrientationType.Portrait)
        RootActivity.onPageTypeSubject.onNext(PageType(NativePage.Main))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        MyLog.d("[RouteWebViewFragment](${hashCode()}) onCreateView")
        RootActivity.onRequestOrientationChangeSubject.onNext(RootActivity.OrientationType.Landscape)
        // Copies cookies that OkHttp's PersistentCookieJar keeps in SharedPreferences into the
        // WebView CookieManager, so pages load with the API client's session. This runs before
        // onViewCreated issues the first loadUrl. The !! throws if Config.API_BASE_URL does not
        // parse as an HTTP URL.
        val cookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(context))
        cookieJar.loadForRequest(HttpUrl.parse(Config.API_BASE_URL)!!).forEach {
            CookieManager.getInstance().setCookie(Config.API_BASE_URL, it.toString())
        }
        return inflater.inflate(R.layout.fragment_webview, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        MyLog.d("[RouteWebViewFragment](${hashCode()}) onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        mWebView = view.findViewById<View>(R.id.webview) as WebView
        with (mWebView) {
            if (this != null) {
                val settings = this.settings
                settings.javaScriptEnabled = true
                settings.loadWithOverviewMode = false
                settings.useWideViewPort = false
                settings.allowUniversalAccessFromFileURLs = true
                this@RouteWebViewFragment.view!!.findViewById<WebViewEx>(R.id.webview).setBackgroundColor(Color.BLACK)
                val buttonAllRoute = view.findViewById<View>(R.id.buttonAllRoute) as Button
                val buttonMyRoute = view.findViewById<View>(R.id.buttonMyRoute) as Button
                val viewCloseIcon = view.findViewById<View>(R.id.textViewCloseIcon) as View
                buttonAllRoute.visibility = View.VISIBLE
                buttonMyRoute.visibility = View.VISIBLE
                viewCloseIcon.visibility = View.VISIBLE
                // Passing false marks this tab as current: the selected style, black text, and
                // disabled so it can't be clicked again. Passing true restores the clickable style
                // with white text. Each click handler sets the two buttons to opposite states.
                val enableAllRouteButton: (Boolean) -> Unit = { b ->
                    if (b) {
                        buttonAllRoute.setBackgroundResource(R.drawable.left_round_button_style)
                        buttonAllRoute.setTextColor(Color.WHITE)
                    } else {
                        buttonAllRoute.setBackgroundResource(R.drawable.left_round_selected_button_style)
                        buttonAllRoute.setTextColor(Color.BLACK)
                    }
                    buttonAllRoute.isEnabled = b
                }
                val enableMyRouteButton: (Boolean) -> Unit = { b ->
                    if (b) {
                        buttonMyRoute.setBackgroundResource(R.drawable.right_round_button_style)
                        buttonMyRoute.setTextColor(Color.WHITE)
                    } else {
                        buttonMyRoute.setBackgroundResource(R.drawable.right_round_selected_button_style)
                        buttonMyRoute.setTextColor(Color.BLACK)
                    }
                    buttonMyRoute.isEnabled = b
                }
                setClickEvent(buttonAllRoute) {
                    enableAllRouteButton(false)
                    enableMyRouteButton(true)
                    this.loadUrl(ALL_ROUTE_URL)
                }
                setClickEvent(buttonMyRoute) {
                    enableAllRouteButton(true)
                    enableMyRouteButton(false)
                    this.loadUrl(MY_ROUTE_URL)
                }
                setClickEvent(viewCloseIcon) {
                    RootActivity.onRequestOrientationChangeSubject.onNext(RootActivity.OrientationType.Portrait)
                    RootActivity.onPageTypeSubject.onNext(PageType(NativePage.Main))
                }

                webViewClient = object : WebViewClient() {
                    // Credentials are given only when the host matches this case; other hosts are refused.
                    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
                        MyLog.d("host=$host")
                        when (host) {
                            "auth-host.example" -> {
                                handler?.proceed("YOUR_USERNAME", "YOUR_PASSWORD")
                            }
                            else -> {
                                handler?.cancel()
                            }
                        }
                    }

                    // Every finished navigation is published, including links followed inside the
                    // page; a null URL is dropped.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        url?.let { onLoadedSubject.onNext(it) }
                    }
                }

                webChromeClient = object : WebChromeClient() {
                }
                // This is the initial page; both buttons keep their enabled style until one is
                // clicked.
                loadUrl(ALL_ROUTE_URL)
            }
        }

    }

    override fun onDestroy() {
        MyLog.d("[RouteWebViewFragment](${hashCode()}) onDestroy")
        // Portrait is requested here too, so orientation is restored however the fragment ends;
        // disposing the composite stops every click subscription.
        RootActivity.onRequestOrientationChangeSubject.onNext(RootActivity.OrientationType.Portrait)
        super.onDestroy()
        mCompositeDisposable.dispose()
    }

    /**
     * Clicks within 500 ms of an accepted click are dropped; for taps at 0, 200 and 600 ms, the
     * handler runs at 0 and 600 only. A null view is silently ignored.
     */
    private fun setClickEvent(view: View?, handler: () -> Unit) {
        if (view != null) {
            RxView.clicks(view)
                    .throttleFirst(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        handler()
                    }
                    .addTo(mCompositeDisposable)
        }
    }
}
