/*
 * Main page. It shows the logo and two buttons labelled start and route check, and hides the
 * driving and result containers. The first button starts the driving service and waits for one
 * result, which decides between going to the Driving page and stopping the service with an alert.
 * The second button asks for the Route page. All navigation, loading and alerts go out through
 * RootActivity subjects.
 */
package jalsavel.jp.co.porsche

import android.view.View

import io.reactivex.rxkotlin.addTo

class NativeContentMain(controller: NativeContentFragment): NativeContentBase(controller)
{
    // Override

    override fun setup()
    {
        // The views are shared by every page, so each state this page needs is set explicitly
        // here.
        controller.mLogoView?.visibility = View.VISIBLE

        controller.mFirstButton?.text = "スタート"
        controller.mSecondButton?.text = "ルートをチェック"

        controller.mFirstButton?.visibility = View.VISIBLE
        controller.mSecondButton?.visibility = View.VISIBLE

        controller.mContainerDriving?.visibility = View.INVISIBLE
        controller.mContainerResult?.visibility = View.INVISIBLE

        controller.mCopyRightView?.visibility = View.INVISIBLE
    }

    override fun onFirstButton()
    {
        // With no controller, nothing happens and the loading indicator is not turned on.
        controller.drivingServiceController?.let()
        {
            // リクエストローディングON
            RootActivity.onRequestLoadingSubject.onNext(true)

            // The subscription is made before startDrivingService is called, so it is already
            // listening when the service starts. take(1) ends it after the first result, so each
            // tap makes a new one-shot subscription.
            it.onDrivingResult.take(1).subscribe(
                    { result ->

                        // リクエストローディングOFF
                        RootActivity.onRequestLoadingSubject.onNext(false)

                        // Loading is turned off first for every result. Only SuccessPrepare moves
                        // to the Driving page; every other reason stops the service and shows an
                        // alert.
                        when( result.errorReason )
                        {
                            DrivingService.ErrorReason.SuccessPrepare ->
                            {
                                // 運転画面に遷移
                                RootActivity.onPageTypeSubject.onNext(PageType(NativePage.Driving))
                            }

                            DrivingService.ErrorReason.DeniedLocation ->
                            {
                                // サービス停止
                                it.abortDrivingService()

                                // ダイアログ表示
                                RootActivity.onRequestAlertDialogSubject.onNext("位置情報アクセスが許可されていないため開始できません")
                            }

                            DrivingService.ErrorReason.NetworkError ->
                            {
                                // サービス停止
                                it.abortDrivingService()

                                // ダイアログ表示
                                RootActivity.onRequestAlertDialogSubject.onNext("ネットワークエラーが発生しました。\n電波の良い場所でもう一度お試しください。")
                            }
                            else ->
                            {
                                // サービス停止
                                it.abortDrivingService()

                                // ダイアログ表示
                                RootActivity.onRequestAlertDialogSubject.onNext("エラーが発生しました")
                            }
                        }
                    },
                    { error ->

                        MyLog.e("[NativeContentMain] error", error)

                        // サービス停止
                        it.abortDrivingService()

                        // ダイアログ表示
                        RootActivity.onRequestAlertDialogSubject.onNext("エラーが発生しました")

                    }).addTo(mCompositeDisposable)

            it.startDrivingService()
        }
    }

    override fun onSecondButton()
    {
        // ルート確認画面に遷移
        RootActivity.onPageTypeSubject.onNext(PageType(NativePage.Route))
    }

    /**
     * Disposing cancels a result subscription that is still waiting, so a page switch before the
     * result arrives means it gets no navigation or alert.
     */
    override fun dispose()
    {
        mCompositeDisposable.dispose()
    }
}
