/*
 * Hosts a bundled HTML page in a WebView and passes messages both ways between that page and
 * native code. Native-to-page messages are EventData JSON handed to the page's global
 * onCallbackFromNative function. Page-to-native messages arrive through the AndroidAppInterface
 * object, which pushes raw JSON into two subjects. One subject's JSON is parsed and republished
 * through onEventFromWebObservable. The other's becomes an Api request whose result goes back to
 * the page's onCallbackApiResult, tagged with the request id. The URL fragment of each finished
 * page is published as the loaded page, and link navigations are stopped and handed to an
 * ACTION_VIEW intent.
 */
package jalsavel.jp.co.porsche

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Base64
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.HttpAuthHandler
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.content.Intent
import android.net.Uri

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.net.URL
import java.nio.charset.Charset

class WebViewFragment : Fragment(), WebViewEx.SimpleCallback
{
    // Holds every subscription made here, including each in-flight Api request, so that onDestroy
    // cancels them together; anything added after disposal is disposed at once.
    val mCompositeDisposable = CompositeDisposable()
    // Null until onViewCreated finds the view; sendData, doCallback and the API reply do nothing
    // while it is null.
    var mWebView: WebViewEx? = null
    // A PublishSubject, so events the page sends before anyone subscribes are dropped.
    private val onEventFromWebSubject: PublishSubject<EventData> = PublishSubject.create()
    // Starts as "" so loadedUrl has a value before any page finishes; new subscribers get the
    // latest fragment immediately.
    val onLoadedSubject: BehaviorSubject<String> = BehaviorSubject.createDefault("")

    val onEventFromWebObservable: Observable<EventData>
        get() = onEventFromWebSubject

    // For example "top" after index.html#top finished loading, or "" if no page with a fragment
    // has finished yet.
    val loadedUrl: String
        get() = onLoadedSubject.value

    val onLoadedObservable: Observable<String>
        get() = onLoadedSubject


    fun goto(page: WebPage) {
        sendData("page", listOf(page.value))
    }

    fun back() {
        sendData("back")
    }

    // Wraps the JSON in single quotes inside a script call; back() produces
    // onCallbackFromNative('{"from":"android","method":"back","datas":[]}'). The script's result
    // is ignored.
    fun sendData(method: String, datas: List<String> = emptyList()) {
        val gson = Gson()
        val json = gson.toJson(EventData("android", method, datas))
        MyLog.d("[WebViewFragment](" + hashCode() + ") sendData json: " + json)
        if (mWebView != null) {
            mWebView!!.evaluateJavascript("onCallbackFromNative('$json');") { }
        }
    }

    // Invoked by WebViewEx after setEnterCallback(this) in onViewCreated; hides the soft keyboard.
    // Does nothing when the fragment has no context or no WebView.
    override fun doCallback()
    {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (imm != null && mWebView != null) {
            imm.hideSoftInputFromWindow(mWebView!!.windowToken, 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        MyLog.d("[WebViewFragment](" + hashCode() + ") onCreateView")
        // Inflated with a null parent, so the XML root's layout params are not resolved against
        // the container.
        return inflater.inflate(R.layout.fragment_webview, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        MyLog.d("[WebViewFragment](" + hashCode() + ") onViewCreated")
        super.onViewCreated(view, savedInstanceState)

        //cookie
        val cookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(context))
        mWebView = view.findViewById(R.id.webview)
        if (mWebView != null) {

            //init
            val settings = mWebView!!.settings
            // Needed for both the AndroidAppInterface bridge and the evaluateJavascript calls.
            settings.javaScriptEnabled = true
            settings.loadWithOverviewMode = false
            settings.useWideViewPort = false
            settings.allowUniversalAccessFromFileURLs = false
            mWebView!!.setEnterCallback(this)
            view.findViewById<WebViewEx>(R.id.webview).setBackgroundColor(Color.BLACK)

            // Fed by JavascriptInterface, whose methods WebView calls on its JavaScript bridge
            // thread, so the subscribers below also run on that thread.
            val onCallbackSubject = PublishSubject.create<String>()
            val onRequestApiSubject = PublishSubject.create<String>()

            // data is placed between single quotes without escaping, so callers pass Base64 text.
            // The error goes through Gson so it becomes a quoted JSON string. Success for id 3
            // with data d yields onCallbackApiResult(3, 'd', "").
            fun onCallbackApiResult(id: Int, data: String, error: String = "") {
                if (mWebView != null) {
                    // The error text is written as a quoted, escaped JavaScript string literal
                    mWebView!!.evaluateJavascript("onCallbackApiResult(" + id + ", '" + data + "', " + Gson().toJson(error) + ");") { }
                }
            }

            run {
                // JSON that fails to parse is swallowed, so nothing is published and the page gets
                // no reply.
                onCallbackSubject.subscribe { json ->
                    MyLog.d("[WebViewFragment](" + hashCode() + ") onCallbackSubject " + json)
                    try {
                        val eventData = Gson().fromJson(json, EventData::class.java)
                        onEventFromWebSubject.onNext(eventData)
                    } catch (e: Exception) {
                    }
                }.addTo(mCompositeDisposable)
            }

            run {
                // Each message starts one Api request. If the JSON cannot be parsed, the failure
                // is only logged and no reply is sent, since no id is known.
                onRequestApiSubject.subscribe { json ->
                    MyLog.d("[WebViewFragment](" + hashCode() + ") onRequestApiSubject " + json)
                    try {
                        val requestData = Gson().fromJson(json, Api.RequestData::class.java)
                        // Results are moved to the main thread because evaluateJavascript must be
                        // called on the UI thread, not the bridge thread.
                        Api.request(requestData)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({ res ->
                                    val data = Base64.encodeToString(res.content.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP)
                                    onCallbackApiResult(requestData.id, data)
                                }, { e ->
                                    onCallbackApiResult(requestData.id, "", e.message ?: "")
                                })
                                .addTo(mCompositeDisposable)
                    } catch (e: Exception) {
                        MyLog.e("[WebViewFragment](" + hashCode() + ") onRequestApiSubject error", e)
                    }
                }.addTo(mCompositeDisposable)
            }

            // The page reaches callback and requestApi as window.AndroidAppInterface; only methods
            // carrying the annotation are exposed.
            mWebView!!.addJavascriptInterface(JavascriptInterface(onCallbackSubject, onRequestApiSubject), "AndroidAppInterface")

            fun webview() {
                val webView = mWebView!!
                mWebView!!.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        MyLog.d("[WebViewFragment][WebViewClient](" + hashCode() + ") onPageFinished " + url)

                        if(url != null) {
                            // ref is the text after '#', or null when there is none, so a page
                            // without a fragment leaves onLoadedSubject unchanged.
                            val u = URL(url)
                            val hash = u.ref

                            // Publish the URL fragment as the loaded page
                            if(hash != null) {
                                MyLog.d("[WebViewFragment][WebViewClient](" + hashCode() + ") onLoadedSubject " + onLoadedSubject.toString() + " " + hash)
                                onLoadedSubject.onNext(hash)
                            }
                        }
                    }

                    // This older overload and the request-based one below both stop loading and
                    // send the URL to an ACTION_VIEW intent. Returning true means the WebView
                    // never navigates by itself. If no activity can handle the URL, the exception
                    // is only logged.
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        MyLog.d("[WebViewFragment][WebViewClient](" + hashCode() + ") shouldOverrideUrlLoading " + url)

                        webView.stopLoading()

                        try {
                            // 開始
                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))
                            startActivity(i)
                        } catch (e: Exception) {
                            MyLog.e("[WebViewFragment][WebViewClient](" + hashCode() + ") shouldOverrideUrlLoading error " + url, e)
                        }

                        return true
                    }

                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        MyLog.d("[WebViewFragment][WebViewClient](" + hashCode() + ") shouldOverrideUrlLoading " + request?.url)

                        webView.stopLoading()

                        // Unlike the older overload, a null request or URL starts no intent but
                        // still returns true.
                        if(request != null) {
                            val url = request.url
                            if (url != null) {
                                try {
                                    // 開始
                                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))
                                    startActivity(i)
                                } catch (e: Exception) {
                                    MyLog.e("[WebViewFragment][WebViewClient](" + hashCode() + ") shouldOverrideUrlLoading error " + url, e)
                                }
                            }
                        }

                        return true
                    }

                    override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
                        MyLog.d("[WebViewFragment][WebViewClient](" + hashCode() + ") shouldOverrideKeyEvent " + event)
                        return super.shouldOverrideKeyEvent(view, event)
                    }

                    override fun onUnhandledKeyEvent(view: WebView?, event: KeyEvent?) {
                        MyLog.d("[WebViewFragment][WebViewClient](" + hashCode() + ") onUnhandledKeyEvent " + event)
                        super.onUnhandledKeyEvent(view, event)
                    }

                    // Passes the Api credentials only for the one listed host; for any other host
                    // the handler is left untouched.
                    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
                        MyLog.d("host=" + host)
                        when (host) {
                            "basic-auth.example" -> handler?.proceed(Api.BASIC_AUTH_USER, Api.BASIC_AUTH_PASS)
                            else -> {
                            }
                        }
                    }
                }
                mWebView!!.webChromeClient = object : WebChromeClient() {
                    // Sends the alert text to RootActivity to show a native dialog. It then
                    // cancels the result so the script continues, and returns true so the WebView
                    // shows no dialog of its own.
                    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                        message?.let {
                            RootActivity.onRequestAlertDialogSubject.onNext(it)

                        }
                        result?.cancel()
                        return true
                    }

                    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                        // Returning true marks the message as handled. So outside DEVELOP builds
                        // console output is consumed, and in DEVELOP it falls through to WebView's
                        // default logging.
                        return !Config.DEVELOP
                    }

                }

                // The initial load does not pass through shouldOverrideUrlLoading; when it
                // finishes, onPageFinished publishes its fragment if it has one.
                mWebView!!.loadUrl("file:///android_asset/dist/index.html")
            }
            webview()
        }
    }


    override fun onDestroy() {
        MyLog.d("[WebViewFragment](" + hashCode() + ") onDestroy")
        super.onDestroy()
        // Cancels the bridge subscriptions and any pending Api requests, so no reply reaches the
        // page afterwards.
        mCompositeDisposable.dispose()
    }

    // The JSON shape used in both directions: from names the sender ("android" for native), method
    // the action, and datas the string arguments.
    data class EventData(val from: String, val method: String, val datas: List<String>)

    // Does no parsing: each method forwards the raw JSON to its subject on the bridge thread, and
    // the subscribers set up in onViewCreated parse it.
    class JavascriptInterface(private val callbackSubject: PublishSubject<String>, private val requestApiSubject: PublishSubject<String>)
    {
        @android.webkit.JavascriptInterface
        fun callback(json: String)
        {
            MyLog.d("[WebViewFragment][JavascriptInterface](" + hashCode() + ") callback " + json)
            callbackSubject.onNext(json)
        }

        @android.webkit.JavascriptInterface
        fun requestApi(json: String)
        {
            MyLog.d("[WebViewFragment][JavascriptInterface](" + hashCode() + ") requestApi " + json)
            requestApiSubject.onNext(json)
        }
    }
}
