/*
 * Fills the driving-result screen from the controller's drivingResult. It shows this run's
 * distance and adds it to a running total kept in a file in the app's files directory. It shows
 * the first incentive not marked as existing, and raises an alert for two error reasons. The
 * button handlers publish page changes, incentive-detail requests and share requests on
 * RootActivity's subjects. When drivingResult is null, setup only changes which views are visible.
 */
package jalsavel.jp.co.porsche

import android.view.View
import com.squareup.picasso.Picasso
import java.io.File

class NativeContentResult(controller: NativeContentFragment) : NativeContentBase(controller) {
    val shareURL = "https://driving.example"
    override fun setup() {
        controller.mLogoView?.visibility = View.INVISIBLE
        controller.mFirstButton?.visibility = View.INVISIBLE
        controller.mSecondButton?.visibility = View.INVISIBLE
        controller.mContainerDriving?.visibility = View.INVISIBLE
        controller.mContainerResult?.visibility = View.VISIBLE
        controller.mCopyRightView?.visibility = View.INVISIBLE

        controller.drivingResult?.let {
            val totalDistance = it.totalDistanceKm

            controller.mCurrentResultDistanceTextView?.text = totalDistance.toString()
            // 累計距離で本日の走行距離を足す
            var nextDistance = totalDistance
            try {
                controller.context?.let {
                    // The total is stored as plain text. A missing file is created empty, so the
                    // first run saves only this run's distance.
                    val path = it.filesDir.absolutePath.plus("/user.dat")
                    val file = File(path)
                    if (!file.exists()) {
                        file.createNewFile()
                    } else {
                        // Empty or non-numeric content gives null, so the total restarts from this
                        // run's distance; for example, a stored 120 plus a run of 15 writes 135.
                        val current = file.readText().toIntOrNull()
                        current?.let {
                            nextDistance = totalDistance.plus(it)
                        }
                    }
                    file.writeText(nextDistance.toString())
                }
            } catch (e: Exception) {
                MyLog.e("[NativeContentDriving] onDrivingResult error", e)
            }
            controller.mTotalResultDistanceTextView?.text = nextDistance.toString()

            // インセンティブ
            val incentive = it.incentives.filter { it.exist.not() }.firstOrNull()
            incentive?.let {
                MyLog.d("■■■■■■" + it.imageUrl)
                Picasso.with(controller.context)
                    .load(it.imageUrl)
                    .into(controller.mIncentiveImageView)
                controller.mIncentiveView?.visibility = View.VISIBLE
                controller.mIncentiveNameTextView?.text = it.title + "を"
            } ?: kotlin.run {
                controller.mIncentiveView?.visibility = View.INVISIBLE
            }
            // エラー
            when (it.errorReason) {
                DrivingService.ErrorReason.BatteryLow -> {
                    RootActivity.onRequestAlertDialogSubject.onNext("バッテリー残量が少ないため処理を中断しました")
                }
                DrivingService.ErrorReason.InvalidLocation -> {
                    RootActivity.onRequestAlertDialogSubject.onNext("位置異常を検出したため中断しました")
                }
                else -> {
                }
            }
        }
    }

    /**
     * インセンティブ詳細ボタン
     */
    override fun onIncentiveDetailButton() {
        controller.drivingResult?.let {
            // Picks the incentive the same way setup does, so the detail request matches the one
            // on screen.
            it.incentives?.filter { it.exist.not() }?.let { list ->
                list.firstOrNull()?.let {
                    RootActivity.onRequestIncentiveDetailSubject.onNext(it.imageUrl)
                }
            }
        }

    }

    /**
     * ホームボタン
     */
    override fun onHomeButton() {
        RootActivity.onPageTypeSubject.onNext(PageType(NativePage.Main, null))
    }

    /**
     * Tweetボタン
     */
    override fun onTwitterButton() {
        // The distance is read back from the text view, falling back to "0" when the view is
        // missing.
        val message = "Driving Trackerで" + (controller.mCurrentResultDistanceTextView?.text ?: "0") + "km走行しました。"
        RootActivity.onRequestShareSnsSubject.onNext(SnsParameter(SnsType.Twitter, "", message + "\n" + shareURL))
    }
    /**
     * Facebookボタン
     */
    override fun onFacebookButton() {
        // Facebook gets only the link with empty text, while the tweet carries the link inside its
        // message.
        RootActivity.onRequestShareSnsSubject.onNext(SnsParameter(SnsType.Facebook, shareURL, ""))
    }
}
