/*
 * Sets up the web page and picks the first native page when called with a triple whose third item
 * tells whether the driving service is running. It sends layout data, then requests the login and,
 * given a user id, the user; each outcome clears the loading flag. A loaded user leads to Driving
 * or Main by that flag. Any error or missing user id leads to Top, after aborting a running
 * driving service. Both subscriptions join the activity's composite disposable.
 */
package jalsavel.jp.co.porsche

import android.graphics.Point
import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo

internal class SetupAndLoginConsumer (
    private val header: View,
    private val activity: RootActivity,
    private val screenPoint: Point
): Consumer<Triple<Unit, String, Boolean>> {
    override fun accept(t: Triple<Unit, String, Boolean>) {
        val isDrivingServiceRunning = t.third
        MyLog.d("[RootActivity](${activity.hashCode()}) !!!!!!!!!!!!!onBindObservable isDrivingServiceRunning=$isDrivingServiceRunning")

        // Sizes are passed to the web page in density-independent units
        val density = activity.resources.displayMetrics.density
        // Top edge below the header: e.g. header y 48 px, height 144 px and density 3 give 16 + 48
        // = 64.
        val top: Float = header.y / density + header.height / density
        val x: Float = screenPoint.x / density
        val y: Float = screenPoint.y / density

        // mWebViewFragment must be non-null here, or this throws.
        activity.mWebViewFragment!!.sendData("setup", listOf(Config.API_BASE_URL, "${top}px", x.toString(), y.toString()))

        Api.getLogin().observeOn(AndroidSchedulers.mainThread()).subscribe({
            val userId = it.user_id
            if (userId != null) {
                activity.mWebViewFragment!!.sendData("login", listOf(userId))

                Api.getUser(userId).observeOn(AndroidSchedulers.mainThread()).subscribe({ user ->
                    RootActivity.onRequestLoadingSubject.onNext(false)

                    // A running driving service takes precedence over the Main page.
                    if (isDrivingServiceRunning) {
                        RootActivity.onPageTypeSubject.onNext(PageType(NativePage.Driving))
                    }
                    else {
                        RootActivity.onPageTypeSubject.onNext(PageType(NativePage.Main))
                    }

                }, {
                    if (isDrivingServiceRunning) {
                        activity.abortDrivingService()
                    }

                    RootActivity.onRequestLoadingSubject.onNext(false)
                    RootActivity.onPageTypeSubject.onNext(PageType(NativePage.Top))
                }).addTo(activity.mCompositeDisposable)
            }
            else {
                if (isDrivingServiceRunning) {
                    activity.abortDrivingService()
                }

                RootActivity.onRequestLoadingSubject.onNext(false)
                RootActivity.onPageTypeSubject.onNext(PageType(NativePage.Top))
            }
        }, {
            if (isDrivingServiceRunning) {
                activity.abortDrivingService()
            }

            RootActivity.onRequestLoadingSubject.onNext(false)
            RootActivity.onPageTypeSubject.onNext(PageType(NativePage.Top))
        }).addTo(activity.mCompositeDisposable)
    }
}
