/*
 * Hosts the app's single screen, switching one content container between a native-content
 * fragment, a web-view fragment and a route fragment created on demand. Page changes arrive as
 * PageType values on shared Rx subjects, and the fragment transactions run only once the activity
 * is resumed. Events coming from web pages are dispatched by method name into user-store updates,
 * loading and orientation changes, header changes, sharing and incentive images. The activity also
 * binds and starts the driving service for the native fragment through IDrivingServiceController.
 * Start-up waits up to 20 seconds for layout, web load and service bind before handing off to
 * SetupAndLoginConsumer.
 */
package jalsavel.jp.co.porsche

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.webkit.CookieManager

import com.jakewharton.rxbinding2.internal.VoidToUnit
import com.jakewharton.rxbinding2.view.RxView
import com.squareup.picasso.Picasso

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class RootActivity : AppCompatActivity(), IDrivingServiceController {

    /**
     * Requested orientations; Both maps to SCREEN_ORIENTATION_UNSPECIFIED, which leaves rotation
     * to the system instead of locking it.
     */
    enum class OrientationType {
        Landscape,
        Portrait,
        Both
    }

    /**
     * Request code passed to ActivityCompat.requestPermissions in checkPermission.
     */
    private val REQUEST_PERMISSION = 1000
    /**
     * Registered in onCreate for DrivingService.BROADCAST_ACTION_NAME and unregistered in
     * onDestroy; its onResultObservable is what onDrivingResult exposes.
     */
    private val mMyBroadcastReceiver = MyBroadcastReceiver()

    /**
     * Taken from the fragment manager after recreation, otherwise created in onCreate, so the
     * later `!!` uses rely on onCreate having run first; internal so code elsewhere in the module
     * can reach it.
     */
    internal var mWebViewFragment : WebViewFragment? = null
    private var mNativeContentFragment : NativeContentFragment? = null
    /**
     * Non-null only while the route map is shown: showRouteMapView creates it, and showNativeView
     * or showWebView remove it and set it back to null.
     */
    private var mRouteWebViewFragment : RouteWebViewFragment? = null

    private var mContainerHeader : View? = null
    private var mContainerLoading : View? = null
    private var mMenuIconTouchArea : View? = null
    private var mMenuIconTextView : TextView? = null
    private var mHeaderTitleTextView : TextView? = null
    private var mContainerMenu : View? = null
    private var mContainerMenuUser : View? = null
    private var mMenuUserNameTextView : TextView? = null
    private var mMenuUserPlaceTextView : TextView? = null
    private var mMenuLogoutButton : Button? = null
    private var mMenuHomeButton : Button? = null
    private var mMenuMapButton : Button? = null
    private var mMenuBadgeButton : Button? = null
    private var mMenuNewsButton : Button? = null
    private var mMenuGalleryButton : Button? = null
    private var mMenuLinkButton : Button? = null
    private var mIncentiveDetailView : View? = null
    private var mIncentiveDetailImageView : ImageView? = null
    private var mCloseIncentiveDetailArea : View? = null

    /**
     * Drives the glyph in mMenuIconTextView; Hidden empties the text.
     */
    enum class MenuIconState {
        Hidden,
        Menu,
        Return
    }
    /**
     * A BehaviorSubject, so a subscriber that attaches late still receives the current state; it
     * starts as Hidden.
     */
    internal val onMenuIconStateSubject = BehaviorSubject.createDefault(MenuIconState.Hidden)

    /**
     * True between onResume and onPause; the show* methods wait for the next true so fragment
     * transactions are never committed while the activity is paused.
     */
    private val onResumeSubject = BehaviorSubject.createDefault(false)

    // RxJavaメモリリーク対策
    internal var mCompositeDisposable = CompositeDisposable()

    /**
     * These subjects are static, so any class can post requests and they outlive each activity
     * instance; each new instance subscribes again in onCreate.
     */
    companion object {
        val onRequestDrivingServiceSubject = PublishSubject.create<Boolean>()
        val onRequestOrientationChangeSubject = PublishSubject.create<OrientationType>()

        // A BehaviorSubject, so onCreate's subscriber gets the latest page at once, and onKeyDown
        // reads the current page from .value.
        val onPageTypeSubject = BehaviorSubject.createDefault(PageType())
        val onRequestLoadingSubject = PublishSubject.create<Boolean>()
        val onRequestAlertDialogSubject = PublishSubject.create<String>()
        val onRequestShareSnsSubject = PublishSubject.create<SnsParameter>()
        val onRequestIncentiveDetailSubject = PublishSubject.create<String>()
    }

    /**
     * Tracks isBind and didStop for the bind/unbind guards and supplies onBindObservable to the
     * start-up zip.
     */
    private val mServiceConnection = DrivingServiceConnection()

    /**
     * IDrivingServiceController
     */
    override val onDrivingResult : Observable<DrivingService.Result>
        get() = mMyBroadcastReceiver.onResultObservable

    override val onDebugObservable : Observable<String>?
        get() = mServiceConnection.onDebugObservable

    /**
     * Binds first, skipping this when already bound, then starts the service; on API 26+ it must
     * be started as a foreground service.
     */
    override fun startDrivingService() {
        bindDrivingService()

        val intent = Intent(this@RootActivity, DrivingService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * Sends stop only when the connection has not already stopped, then unbinds if bound.
     */
    override fun stopDrivingService() {
        MyLog.d("[RootActivity](${hashCode()}) stopDrivingService")

        if( ! mServiceConnection.didStop ) {
            mServiceConnection.stop()
        }
        unbindDrivingService()
    }

    override fun abortDrivingService() {
        MyLog.d("[RootActivity](${hashCode()}) abortDrivingService")
        // Unlike stopDrivingService, abort is sent without checking didStop.
        mServiceConnection.abort()
        unbindDrivingService()
    }

    /**
     * LifeCycle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        MyLog.d("[RootActivity](${hashCode()}) onCreate")

        super.onCreate(savedInstanceState)

        // NCMBPushの設定
        NCMBPush.setup(this)

        setContentView(R.layout.activity_root)

        // After recreation the fragment manager has already re-added the fragments, so they are
        // reused here instead of adding duplicates to containerContent.
        if( savedInstanceState != null ) {
            MyLog.d("[RootActivity](${hashCode()}) onCreate savedInstanceState != null")

            // 復元時にフラグメントを取得
            for( frag in supportFragmentManager.fragments ) {
                if( frag is NativeContentFragment ) {
                    mNativeContentFragment = frag
                } else if( frag is WebViewFragment ) {
                    mWebViewFragment = frag
                }
            }
        }

        // Builds one transaction that adds only the missing fragments; on a fresh launch both are
        // added, and the web fragment is hidden so the native one shows.
        if( mNativeContentFragment == null || mWebViewFragment == null ) {
            // フラグメントがnullの場合　Nativeフラグメントを表示
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            if( mNativeContentFragment == null ) {
                // 起動時にフラグメントを作成
                mNativeContentFragment = NativeContentFragment()
                fragmentTransaction.add(R.id.containerContent, mNativeContentFragment)
            }
            if( mWebViewFragment == null ) {
                // 起動時にフラグメントを作成
                mWebViewFragment = WebViewFragment()
                fragmentTransaction.add(R.id.containerContent, mWebViewFragment)
            }

            // デフォルトはWebView non表示
            fragmentTransaction.hide(mWebViewFragment)

            fragmentTransaction.commit()
        }

        // Real size includes the system bars; its width parks the menu off screen and is passed to
        // SetupAndLoginConsumer.
        val screenPoint = Point()
        windowManager.defaultDisplay.getRealSize(screenPoint)

        checkPermission()

        val filter = IntentFilter().apply {
            addAction(DrivingService.BROADCAST_ACTION_NAME)
        }
        registerReceiver(mMyBroadcastReceiver, filter)

        Api.init(this)

        // WebViewでCookieを受け付ける
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // Non-null here because the block above either recovered or created it; the native
        // fragment calls back into this activity for service control.
        mNativeContentFragment!!.drivingServiceController = this

        mContainerHeader = findViewById(R.id.containerHeader)
        mMenuIconTouchArea = findViewById(R.id.textViewMenuIcon)
        mMenuIconTextView = findViewById(R.id.textViewMenuIcon)
        mContainerMenu = findViewById(R.id.containerMenu)
        mHeaderTitleTextView = findViewById(R.id.textViewHeaderTitle)
        mContainerMenuUser = findViewById(R.id.containerMenuUser)
        mMenuUserNameTextView = findViewById(R.id.textViewMenuUserName)
        mMenuUserPlaceTextView = findViewById(R.id.textViewMenuUserPlace)
        mMenuLogoutButton = findViewById(R.id.buttonMenuLogout)
        mMenuHomeButton = findViewById(R.id.buttonMenuHome)
        mMenuMapButton = findViewById(R.id.buttonMenuMap)
        mMenuBadgeButton = findViewById(R.id.buttonMenuBadge)
        mMenuNewsButton = findViewById(R.id.buttonMenuNews)
        mMenuGalleryButton = findViewById(R.id.buttonMenuGallery)
        mMenuLinkButton = findViewById(R.id.buttonMenuLink)
        mIncentiveDetailView = findViewById(R.id.containerIncentiveDetail)
        mIncentiveDetailImageView = findViewById(R.id.imageViewIncentive)
        mCloseIncentiveDetailArea = findViewById(R.id.textViewCloseIncentiveDetail)
        mContainerLoading = findViewById(R.id.containerLoading)

        // The menu icon is wired only when both the touch area and the menu container exist;
        // MenuIconStateAction decides what a tap does.
        mMenuIconTouchArea?.let { touch ->
            mContainerMenu?.let { menu ->
                setClickEvent(touch, MenuIconStateAction(menu, touch, this))
            }
        }

        // The menu starts shifted left by the full screen width, so it sits off screen until
        // shown; a tap anywhere on it slides it out again.
        mContainerMenu?.let { menu->
            menu.translationX = -screenPoint.x.toFloat()

            setClickEvent(menu) {
                closeMenu()
            }
        }
        // Tapping the user area opens the profile web page.
        setClickEvent(mContainerMenuUser) {
            onPageTypeSubject.onNext(PageType(webPage = WebPage.Profile))
            closeMenu()
        }
        // onLogoutComplete empties the stored user, hides loading and goes to Top. It runs on
        // either success or failure of Api.getLogout, or at once when there is no user id, so
        // logout always ends on Top. The menu closes without waiting for the request.
        setClickEvent(mMenuLogoutButton) {
            fun onLogoutComplete() {
                Store.userSubject.onNext(Model.User())
                onRequestLoadingSubject.onNext(false)
                onPageTypeSubject.onNext(PageType(nativePage = NativePage.Top))
            }

            onRequestLoadingSubject.onNext(true)

            Store.userSubject.value.user_id?.let { user_id ->
                Api.getLogout(user_id)
                        .subscribe(
                                { onLogoutComplete() },
                                { onLogoutComplete() }
                        ).addTo(mCompositeDisposable)
            } ?: onLogoutComplete()
            closeMenu()
        }
        setClickEvent(mMenuHomeButton) {
            onPageTypeSubject.onNext(PageType(nativePage = NativePage.Main))
            closeMenu()
        }
        setClickEvent(mMenuMapButton) {
            onPageTypeSubject.onNext(PageType(nativePage = NativePage.Route))
            closeMenu()
        }
        setClickEvent(mMenuBadgeButton) {
            onPageTypeSubject.onNext(PageType(webPage = WebPage.Incentive))
            closeMenu()
        }
        setClickEvent(mMenuNewsButton) {
            onPageTypeSubject.onNext(PageType(webPage = WebPage.News))
            closeMenu()
        }
        setClickEvent(mMenuGalleryButton) {
            onPageTypeSubject.onNext(PageType(webPage = WebPage.Gallery))
            closeMenu()
        }
        setClickEvent(mMenuLinkButton) {
            onPageTypeSubject.onNext(PageType(webPage = WebPage.Link))
            closeMenu()
        }

        setClickEvent(mCloseIncentiveDetailArea) {
            mIncentiveDetailView?.visibility = View.GONE
            mIncentiveDetailImageView?.setImageDrawable(null)
        }

        // Web events carry a method name and positional string arguments in datas; each branch
        // reads datas by index.
        mWebViewFragment!!.onEventFromWebObservable.observeOn(AndroidSchedulers.mainThread()).subscribe { eventData ->
            when( eventData.method ) {
                "native" -> {
                    // WebからNativeに戻ってきた場合
                    eventData.datas.firstOrNull()?.takeIf { it == "1" } ?. run {
                        // ユーザー情報をuser_idのみにしてStoreへセットする
                        val user = Store.userSubject.value
                        Model.User().apply {
                            user_id = user.user_id
                        }.let {
                            Store.userSubject.onNext(it)
                        }
                    }

                    // With an id and a status the user is complete and Main is shown; with an id
                    // but no status the user is fetched while loading shows; with no id Top is
                    // shown. Example: datas ["1"] has just cut the user down to the id, so a
                    // logged-in user always takes the fetch branch.
                    Store.userSubject.value.user_id?.let { userId ->
                        Store.userSubject.value.status?.let { status ->
                            onRequestLoadingSubject.onNext(false)
                            onPageTypeSubject.onNext(PageType(nativePage = NativePage.Main))
                        } ?: kotlin.run {
                            // ログインしている場合userIdからユーザー情報を取得
                            onRequestLoadingSubject.onNext(true)

                            Api.getUser(userId)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(UserLoadedConsumer, UserLoadFailedConsumer).addTo(mCompositeDisposable)
                        }
                    } ?: kotlin.run {
                        // ログインしていない場合はTopページへ
                        onRequestLoadingSubject.onNext(false)
                        onPageTypeSubject.onNext(PageType(nativePage = NativePage.Top))
                    }
                }
                "loading" -> {
                    // "1" shows the loading view; any other value hides it.
                    showLoadingView(eventData.datas[0] == "1")
                }
                "landscape" -> {
                    // "1" unlocks rotation (Both); any other value locks to portrait.
                    if( eventData.datas[0] == "1" ) {
                        onRequestOrientationChangeSubject.onNext(OrientationType.Both)
                    } else {
                        onRequestOrientationChangeSubject.onNext(OrientationType.Portrait)
                    }
                }
                "login" -> {
                    // Stores a fresh Model.User that carries only the id from datas[0].
                    val user = Model.User().apply {
                        user_id = eventData.datas[0]
                    }
                    Store.userSubject.onNext(user)
                }
                "header" -> {
                    // datas[0] is the title and datas[1] the icon mode: "0" gives Menu only when
                    // the stored user has both status and user_id, "1" gives Return, and any other
                    // value gives Hidden.
                    mHeaderTitleTextView?.text = eventData.datas[0]

                    when( eventData.datas[1] ) {
                        "0" -> {
                            if (Store.userSubject.value.status != null && Store.userSubject.value.user_id != null) {
                                onMenuIconStateSubject.onNext(MenuIconState.Menu)
                            } else {
                                onMenuIconStateSubject.onNext(MenuIconState.Hidden)
                            }
                        }
                        "1" -> {
                            onMenuIconStateSubject.onNext(MenuIconState.Return)
                        }
                        else -> {
                            onMenuIconStateSubject.onNext(MenuIconState.Hidden)
                        }
                    }
                }
                "share" -> {
                    // datas[0] picks the service; Twitter passes datas[1] and datas[2], Facebook
                    // passes datas[1] and an empty string, and other values are ignored.
                    when( eventData.datas[0] ) {
                        "twitter" -> {
                            onRequestShareSnsSubject.onNext(SnsParameter(SnsType.Twitter, eventData.datas[1], eventData.datas[2]))
                        }
                        "facebook" -> {
                            onRequestShareSnsSubject.onNext(SnsParameter(SnsType.Facebook, eventData.datas[1], ""))
                        }
                    }
                }
                "incentive" -> {
                    // datas[0] is the image URL handed to showIncentiveDetailView.
                    onRequestIncentiveDetailSubject.onNext(eventData.datas[0])
                }
            }
        }.addTo(mCompositeDisposable)


        // true starts the service, in the foreground on API 26+, without binding; false asks the
        // connection to stop. No observeOn is applied, so this runs on the thread that posted.
        onRequestDrivingServiceSubject.subscribe { flg ->
            val serviceIntent = Intent(this@RootActivity, DrivingService::class.java)
            if(flg) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent)
                } else {
                    startService(serviceIntent)
                }
            } else {
                mServiceConnection.stop()
            }
        }.addTo(mCompositeDisposable)

        // Turns the requested type into requestedOrientation on the main thread.
        onRequestOrientationChangeSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { ori ->
            ori?.let {
                when(ori) {
                    OrientationType.Landscape ->
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    OrientationType.Portrait ->
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    OrientationType.Both ->
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
        }.addTo(mCompositeDisposable)

        // nativePage takes precedence when set; Route gets its own fragment, other native pages go
        // to the native fragment, and webPage is used only when nativePage is null.
        onPageTypeSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { page ->

            MyLog.d("[RootActivity] $page")

            page.nativePage?.let { pageType ->
                if( page.nativePage == NativePage.Route ) {
                    showRouteMapView()
                } else {
                    showNativeView(pageType)
                }
            } ?: run {
                page.webPage?.let { pageType ->
                    showWebView(pageType)
                }
            }
        }.addTo(mCompositeDisposable)
        onRequestLoadingSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { flg ->
            showLoadingView(flg)
        }.addTo(mCompositeDisposable)
        // Shows a message-only dialog whose OK button uses NoOpDialogClickListener; the positive
        // button dismisses the dialog.
        onRequestAlertDialogSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { message ->
            AlertDialog.Builder(this@RootActivity, R.style.AlertDialogStyle)
                    .setMessage(message)
                    .setPositiveButton("OK", NoOpDialogClickListener)
                    .show()
        }.addTo(mCompositeDisposable)

        // Menu and Return each set a fixed private-use character as the icon text; Hidden or a
        // null state empties it.
        onMenuIconStateSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { state ->
            state?.let {
                when( state ) {
                    MenuIconState.Menu -> mMenuIconTextView?.text = "\ue810"
                    MenuIconState.Return -> mMenuIconTextView?.text = "\ue801"
                    else -> mMenuIconTextView?.text = ""
                }
            } ?: kotlin.run {
                mMenuIconTextView?.text = ""
            }
        }.addTo(mCompositeDisposable)
        onRequestShareSnsSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { parameter ->
            shareSns(parameter)
        }.addTo(mCompositeDisposable)

        onRequestIncentiveDetailSubject.observeOn(AndroidSchedulers.mainThread()).subscribe { url ->
            showIncentiveDetailView(url)
        }.addTo(mCompositeDisposable)

        // Only users with an id update the menu header; a missing name or place is shown as empty
        // next to the fixed glyph characters.
        Store.userSubject.filter { it.user_id != null }.observeOn(AndroidSchedulers.mainThread()).subscribe { user ->
            val userName = user.user_name ?: ""
            val userPlace = user.user_place ?: ""

            mMenuUserNameTextView?.text = "\ue818${userName}"
            mMenuUserPlaceTextView?.text = "${userPlace}\ue812"
        }.addTo(mCompositeDisposable)

        MyLog.d("[RootActivity](${hashCode()}) mWebViewFragment.loadedUrl=${mWebViewFragment!!.loadedUrl}")

        mContainerHeader?.run {
            // Loadingにする
            onRequestLoadingSubject.onNext(true)

            // zip emits only after all three sources have emitted: the header's global layout, a
            // web-load event that passes EmptyPagePredicate, and the service bind. If that takes
            // over 20 seconds, the error consumer runs.
            Observables.zip(
                    RxView.globalLayouts(this).map(VoidToUnit).doOnNext {
                        MyLog.d("[RootActivity](${this@RootActivity.hashCode()}) Observables.zip (1) globalLayouts")
                    },
                    mWebViewFragment!!.onLoadedObservable!!.doOnNext {
                        MyLog.d("[RootActivity](${this@RootActivity.hashCode()}) Observables.zip (2) onLoadedObservable $it")
                    }.filter(EmptyPagePredicate),

                    mServiceConnection.onBindObservable.doOnNext {
                        MyLog.d("[RootActivity](${this@RootActivity.hashCode()}) Observables.zip (3) onBindObservable")
                    }
            )
                    // タイムアウトを設定する
                    .timeout(20, TimeUnit.SECONDS)
                    // zipは条件が揃わないとonNextを呼ばないので、1で固定する
                    .take(1)
                    .subscribe(
                        SetupAndLoginConsumer(this, this@RootActivity, screenPoint),
                        Consumer {
                            // Runs on the timeout or on an error from any of the three sources; it
                            // clears loading and falls back to Top.
                            MyLog.e("""[RootActivity](${this@RootActivity.hashCode()}) Observables.zip timeout""", it)
                            onRequestLoadingSubject.onNext(false)
                            onPageTypeSubject.onNext(PageType(nativePage = NativePage.Top))
                        }
                    ).addTo(mCompositeDisposable)
        }

        // Binding here lets onBindObservable emit for the start-up zip; it is skipped when the
        // connection is already bound.
        bindDrivingService()
    }

    override fun onStart() {
        super.onStart()
        MyLog.d("[RootActivity](${hashCode()}) onStart")
    }

    override fun onResume() {
        super.onResume()
        MyLog.d("[RootActivity](${hashCode()}) onResume")

        // The three push-related extras of the launching intent are only logged here; nothing else
        // in this class reads them.
        intent.getStringExtra("com.nifty.PushId").let { NCMBPushId ->
            MyLog.d("[RootActivity](${hashCode()}) com.nifty.PushId ${NCMBPushId}")
        }
        intent.getStringExtra("com.nifty.Data").let { NCMBPushData ->
            MyLog.d("[RootActivity](${hashCode()}) com.nifty.Data ${NCMBPushData}")
        }
        intent.getStringExtra("com.nifty.RichUrl").let { NCMBRichUrl ->
            MyLog.d("[RootActivity](${hashCode()}) com.nifty.RichUrl ${NCMBRichUrl}")
        }

        // Releases any show* call that was waiting for the activity to be resumed.
        onResumeSubject.onNext(true)
    }

    override fun onPause() {
        super.onPause()
        MyLog.d("[RootActivity](${hashCode()}) onPause")

        onResumeSubject.onNext(false)
    }

    override fun onStop() {
        super.onStop()
        MyLog.d("[RootActivity](${hashCode()}) onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        MyLog.d("[RootActivity](${hashCode()}) onDestroy")

        // RxJavaメモリリーク対策
        mCompositeDisposable.dispose()

        unbindDrivingService()

        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(mMyBroadcastReceiver)
    }

    override fun onRestart() {
        super.onRestart()
        MyLog.d("[RootActivity](${hashCode()}) onRestart")
    }

    /**
     * Back handling: while loading is visible, the key is swallowed. Otherwise an open incentive
     * view is closed. Top and Main get default behaviour. Result returns to Main, and Route
     * restores portrait before going to Main. Other native pages move the task to the back, and
     * web pages go back inside the web fragment. Every back press except Top/Main returns true.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MyLog.d("KeyEvent.KEYCODE_BACK")

            mContainerLoading?.takeIf { it.visibility == View.VISIBLE } ?. let {
                // ローディング中の場合なにもしない
            } ?: kotlin.run {
                if( mIncentiveDetailView?.visibility == View.VISIBLE ) {
                    // インセンティブ詳細が表示中の場合は、閉じる
                    mIncentiveDetailView?.visibility = View.GONE
                    mIncentiveDetailImageView?.setImageDrawable(null)
                } else {
                    val page = onPageTypeSubject.value
                    page.nativePage?.let {
                        when( it ) {
                            NativePage.Top, NativePage.Main -> {
                                return super.onKeyDown(keyCode, event)
                            }
                            NativePage.Result -> {
                                onPageTypeSubject.onNext(PageType(nativePage = NativePage.Main))
                                return true
                            }
                            NativePage.Route -> {
                                onRequestOrientationChangeSubject.onNext(OrientationType.Portrait)
                                onPageTypeSubject.onNext(PageType(nativePage = NativePage.Main))
                                return true
                            }
                            else -> {}
                        }
                        // Reached only by native pages not matched above; the task moves to the
                        // back instead of the activity finishing.
                        moveTaskToBack(true)
                    } ?: kotlin.run {
                        page.webPage?.let {
                            mWebViewFragment?.back()
                        }
                    }
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Tells the web page the new orientation through sendData; orientations other than portrait or
     * landscape send nothing.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        // 画面縦横回転時
        newConfig?. run {
            when(orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    mWebViewFragment?.sendData("orientation", listOf("portrait"))
                }
                Configuration.ORIENTATION_LANDSCAPE -> {
                   mWebViewFragment?.sendData("orientation", listOf("landscape"))
                }
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        MyLog.d("[RootActivity](${hashCode()}) onActivityResult ${requestCode} resultCode=${resultCode} data=${data}")
    }

    /**
     * On API 23+ requests only the permissions not yet granted; the storage permissions are
     * included only when Config.DRIVING_LOG is set, and nothing is requested when all are granted.
     */
    private fun checkPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = mutableListOf(
                    Manifest.permission.ACCESS_FINE_LOCATION
            ).also {
                if(Config.DRIVING_LOG) {
                    it.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                    it.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
            val deniedPermissions = mutableListOf<String>()
            permissions.forEach {
                if(ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.add(it)
                }
            }
            if (deniedPermissions.isNotEmpty()) {
                // 拒否していた場合
                ActivityCompat.requestPermissions(this, deniedPermissions.toTypedArray(), REQUEST_PERMISSION)
            }
        }
    }

    /**
     * isBind keeps bindService from running twice for the same connection.
     */
    private fun bindDrivingService() {
        MyLog.d("[RootActivity](${hashCode()}) bindDrivingService")

        if (!mServiceConnection.isBind) {
            val intent = Intent(this@RootActivity, DrivingService::class.java)
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun unbindDrivingService() {
        MyLog.d("[RootActivity](${hashCode()}) unbindDrivingService")
        if (mServiceConnection.isBind) {
            unbindService(mServiceConnection)
        }
    }

    /**
     * The slide always starts from 0 to minus the menu's width over 300 ms, whatever the menu's
     * current position.
     */
    private fun closeMenu() {
        mContainerMenu?.let { menu->

            ObjectAnimator.ofFloat(menu, "translationX", 0f, -menu.width.toFloat()).run {
                duration = 300
                start()
            }
        }
    }
    /**
     * Waits for the next resumed state and runs once per call. It resets the web fragment to
     * WebPage.Empty, sets the icon to Menu only for Main, clears the title, removes any route
     * fragment and shows the native fragment.
     */
    private fun showNativeView(page : NativePage) {

        onResumeSubject.filter { it }.take(1).observeOn(AndroidSchedulers.mainThread()).subscribe {
            // Nativeページ向け処理
            mNativeContentFragment!!.changeView(page)
            mWebViewFragment!!.goto(WebPage.Empty)
            when( page ) {
                NativePage.Main -> {
                    onMenuIconStateSubject.onNext(MenuIconState.Menu)
                }
                else -> {
                    onMenuIconStateSubject.onNext(MenuIconState.Hidden)
                }
            }
            mHeaderTitleTextView?.text = ""

            // フラグメントを表示
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            mRouteWebViewFragment?.let {
                fragmentTransaction.remove(it)
            }
            fragmentTransaction.show(mNativeContentFragment)
            fragmentTransaction.hide(mWebViewFragment)
            fragmentTransaction.commit()
            mRouteWebViewFragment = null

        }.addTo(mCompositeDisposable)
    }
    /**
     * Same resume gating as showNativeView; the title and icon are left alone here, since web
     * pages set them through the header event.
     */
    private fun showWebView(page : WebPage) {
            onResumeSubject.filter { it }.take(1).observeOn(AndroidSchedulers.mainThread()).subscribe {
                mWebViewFragment!!.goto(page)

                val fragmentTransaction = supportFragmentManager.beginTransaction()
                mRouteWebViewFragment?.let {
                    fragmentTransaction.remove(it)
                }
                fragmentTransaction.hide(mNativeContentFragment)
                fragmentTransaction.show(mWebViewFragment)
                fragmentTransaction.commit()
                mRouteWebViewFragment = null

            }.addTo(mCompositeDisposable)
    }

    /**
     * Does nothing while a route fragment exists; otherwise, once resumed, it adds a new one over
     * the hidden native and web fragments and clears the icon and title.
     */
    private fun showRouteMapView() {

        mRouteWebViewFragment ?. run {

        } ?: kotlin.run {
            onResumeSubject.filter { it }.take(1).observeOn(AndroidSchedulers.mainThread()).subscribe {

                onMenuIconStateSubject.onNext(MenuIconState.Hidden)
                mHeaderTitleTextView?.text = ""

                mRouteWebViewFragment = RouteWebViewFragment()

                // フラグメントを表示
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.add(R.id.containerContent, mRouteWebViewFragment)
                fragmentTransaction.hide(mNativeContentFragment)
                fragmentTransaction.hide(mWebViewFragment)
                fragmentTransaction.commit()

            }.addTo(mCompositeDisposable)
        }
    }
    /**
     * GONE rather than INVISIBLE, so onKeyDown's VISIBLE check sees the view as closed.
     */
    private fun showLoadingView(isVisible : Boolean) {

        if( isVisible ) {
            mContainerLoading?.visibility = View.VISIBLE
        } else {
            mContainerLoading?.visibility = View.GONE
        }
    }
    /**
     * An empty URL skips the image load but still shows the container; the close paths clear the
     * drawable, so no stale image is left from a previous view.
     */
    private fun showIncentiveDetailView(incentiveUrl : String) {
        if( incentiveUrl.length > 0 ) {
            Picasso.with(this).load(incentiveUrl).into(mIncentiveDetailImageView)
        }

        mIncentiveDetailView?.visibility = View.VISIBLE
    }

    /**
     * Looks for installed ACTION_SEND text handlers whose activity class name, lower-cased,
     * contains parameter.type.value, and sends message plus url to the first match's package. With
     * no match it opens a web share URL instead: Twitter URL-encodes only the message, Facebook
     * appends the url as is, and any other type opens nothing.
     */
    private fun shareSns(parameter : SnsParameter) {
        MyLog.d("shareSns ${parameter}")

        val snsIntents =
                packageManager.queryIntentActivities(Intent(Intent.ACTION_SEND).setType("text/plain"), 0).filter {
                    MyLog.d("[RootActivity][shareSns] info.activityInfo.name=${it.activityInfo.name}")
                    it.activityInfo.name.toLowerCase().contains(parameter.type.value)
                }.map {
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${parameter.message}${parameter.url}").apply {
                        setPackage(it.activityInfo.packageName)
                    }
                }.firstOrNull() ?. run {
                    MyLog.d("shareSns intentで開く")
                    startActivity(this)
                } ?: kotlin.run {
                    // シェアアプリが無い場合Web経由で投稿させる
                    var snsURL = ""

                    when( parameter.type ) {
                        SnsType.Twitter -> {
                            snsURL = "https://twitter.com/share?text="
                            snsURL += URLEncoder.encode(parameter.message, "utf-8")
                        }
                        SnsType.Facebook -> {
                            snsURL = "https://www.facebook.com/sharer/sharer.php?u=${parameter.url}"
                        }
                        else -> {}
                    }
                    MyLog.d("shareSns URLで開く " + snsURL)
                    if( snsURL.isNotEmpty() ) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(snsURL)))
                    }
                }
    }

    /**
     * A null view gets no subscription. throttleFirst keeps the first click and drops others
     * within 500 ms; taps at 0, 200 and 600 ms run the handler at 0 and 600.
     */
    private fun setClickEvent(view : View?, handler : () -> Unit) {
        view ?.run {
            RxView.clicks(this)
                    .throttleFirst(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        handler()
                    }.addTo(mCompositeDisposable)
        }
    }
}
