/*
 * Driving screen content that shows the stop button and loading animation, waits for the first
 * driving result, then switches to the result page. The stop button and the result path both go
 * through stop, which raises the loading indicator and asks the service to stop only once; the
 * result and error callbacks then clear the loading indicator and navigate. When
 * Config.DRIVING_LOG is set, debug text is streamed into an edit text. dispose must be called to
 * drop the subscriptions and halt the animation.
 */
package jalsavel.jp.co.porsche

import android.graphics.drawable.AnimationDrawable
import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo

class NativeContentDriving(controller: NativeContentFragment) : NativeContentBase (controller) {

    override fun setup() {
        controller.mLogoView?.visibility = View.VISIBLE
        controller.mFirstButton?.text = "ストップ"
        controller.mFirstButton?.visibility = View.VISIBLE
        controller.mSecondButton?.visibility = View.INVISIBLE
        controller.mContainerDriving?.visibility = View.VISIBLE
        controller.mContainerResult?.visibility = View.INVISIBLE
        controller.mCopyRightView?.visibility = View.INVISIBLE

        (controller.mLoadingImageView?.background as? AnimationDrawable)?.start()

        val drivingServiceController = controller.drivingServiceController
        if (drivingServiceController != null) {
            // take(1) ends the subscription after the first result; on error it still navigates to
            // the result page but leaves drivingResult unset.
            drivingServiceController.onDrivingResult.take(1).subscribe({result ->
                stop()
                RootActivity.onRequestLoadingSubject.onNext(false)
                controller.drivingResult = result
                RootActivity.onPageTypeSubject.onNext(PageType(NativePage.Result))
            }, { e ->
                MyLog.e("[NativeContentDriving] error", e)
                stop()
                RootActivity.onRequestLoadingSubject.onNext(false)
                RootActivity.onPageTypeSubject.onNext(PageType(NativePage.Result))
            }).addTo(mCompositeDisposable)

            if (Config.DRIVING_LOG) {
                // Clears text left from an earlier session before new debug output is appended.
                controller.mDebugEditText?.setText("")
                drivingServiceController.onDebugObservable?.let { onDebugObservable ->
                    onDebugObservable.observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ text ->
                                controller.mDebugEditText?.append(text)
                            }).addTo(mCompositeDisposable)
                    controller.mDebugEditText?.visibility = View.VISIBLE
                }
            } else {
                controller.mDebugEditText?.visibility = View.INVISIBLE
            }
        }

    }

    /**
     * Guards stop so a second press, or a result after a press, does not resend the stop request.
     */
    var isStop: Boolean = false

    override fun onFirstButton() {
        stop()
    }

    override fun dispose() {
        mCompositeDisposable.dispose()
        (controller.mLoadingImageView?.background as? AnimationDrawable)?.stop()
        if (Config.DRIVING_LOG) {
            controller.mDebugEditText?.visibility = View.INVISIBLE
        }
    }


    private fun stop() {
        if (!isStop) {
            isStop = true;
            RootActivity.onRequestLoadingSubject.onNext(true)
            controller.drivingServiceController?.stopDrivingService()
        }
    }

}
