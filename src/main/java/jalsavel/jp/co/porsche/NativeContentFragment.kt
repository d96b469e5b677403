/*
 * Shows one native page at a time inside a single fragment. It binds the views once, sends
 * throttled button clicks to whichever page object is current, and swaps that object through
 * changeView, loading the matching background image as it does so. Page objects get this fragment
 * and read and write its public view fields directly, so the views must be bound before any page
 * is built. Each swap disposes the outgoing page first. onDestroy disposes both the current page
 * and the click subscriptions.
 */
package jalsavel.jp.co.porsche

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.jakewharton.rxbinding2.view.RxView
import com.squareup.picasso.Picasso
import com.trello.rxlifecycle2.components.support.RxFragment

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.util.concurrent.TimeUnit

class NativeContentFragment : RxFragment()
{
    var drivingResult: DrivingService.Result? = null
    /**
     * Read by NativeContentMain when the first button is pressed. While it is null, that button
     * does nothing.
     */
    var drivingServiceController: IDrivingServiceController? = null

    /**
     * Public so page objects can set text and visibility on them. Each stays null until
     * onViewCreated runs, or if the layout has no matching id.
     */
    var mLogoView: View? = null
    var mBackgroundImageView: ImageView? = null
    var mContainerDriving: View? = null
    var mContainerResult: View? = null
    var mLoadingImageView: ImageView? = null
    var mIncentiveView: View? = null
    var mIncentiveNameTextView: TextView? = null
    var mIncentiveImageView: ImageView? = null
    var mIncentiveDetailButton: Button? = null
    var mFirstButton: Button? = null
    var mSecondButton: Button? = null
    var mHomeButton: Button? = null
    var mTwitterButton: Button? = null
    var mFacebookButton: Button? = null
    var mCurrentResultDistanceTextView: TextView? = null
    var mTotalResultDistanceTextView: TextView? = null
    var mCopyRightView: View? = null
    var mDebugEditText: EditText? = null

    /**
     * The page that receives every button click. All handlers use a safe call on it, so clicks
     * made while it is null are ignored.
     */
    private var mNativeContent: NativeContentBase? = null
    /**
     * Holds the click subscriptions made in setClickEvent. It is replaced when the view is rebuilt
     * from saved state and disposed in onDestroy.
     */
    private var mCompositeDisposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        MyLog.d("[NativeContentFragment](${hashCode()}) onCreateView")

        return inflater.inflate(R.layout.fragment_native, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        MyLog.d("[NativeContentFragment](${hashCode()}) onViewCreated")

        super.onViewCreated(view, savedInstanceState)

        // When the view is rebuilt from saved state, any page still held is disposed and a new
        // container is made before the buttons are wired again.
        if( savedInstanceState != null )
        {
            MyLog.d("[NativeContentFragment](${hashCode()}) savedInstanceState != null")

            mNativeContent?.dispose()

            mCompositeDisposable = CompositeDisposable()
        }

        mLogoView = view.findViewById(R.id.imageViewLogo)
        mBackgroundImageView = view.findViewById(R.id.imageViewBackground)

        mContainerDriving = view.findViewById(R.id.containerDriving)
        mContainerResult = view.findViewById(R.id.containerResult)
        mLoadingImageView = view.findViewById(R.id.imageViewLoading)
        mIncentiveView = view.findViewById(R.id.containerIncentive)
        mIncentiveNameTextView = view.findViewById(R.id.textViewIncentiveName)
        mIncentiveImageView = view.findViewById(R.id.imageViewIncentive)
        mIncentiveDetailButton = view.findViewById(R.id.buttonIncentiveDetail)
        mFirstButton = view.findViewById(R.id.buttonFirst)
        mSecondButton = view.findViewById(R.id.buttonSecond)
        mHomeButton = view.findViewById(R.id.buttonHome)
        mTwitterButton = view.findViewById(R.id.buttonTwitter)
        mFacebookButton = view.findViewById(R.id.buttonFacebook)
        mCurrentResultDistanceTextView = view.findViewById(R.id.textViewCurrentDistance)
        mTotalResultDistanceTextView = view.findViewById(R.id.textViewTotalDistance)
        mCopyRightView = view.findViewById(R.id.textViewCopyright)
        mDebugEditText = view.findViewById(R.id.editTextDebug)

        mLoadingImageView?.setBackgroundResource(R.drawable.driving_animation)

        // イベントセットアップ

        setClickEvent(mFirstButton)
        { mNativeContent?.onFirstButton() }

        // Each handler reads mNativeContent at click time. After changeView the same subscriptions
        // therefore reach the new page without being created again.
        setClickEvent(mSecondButton)
        { mNativeContent?.onSecondButton() }

        setClickEvent(mHomeButton)
        { mNativeContent?.onHomeButton() }

        setClickEvent(mIncentiveDetailButton)
        { mNativeContent?.onIncentiveDetailButton() }

        setClickEvent(mTwitterButton)
        { mNativeContent?.onTwitterButton() }

        setClickEvent(mFacebookButton)
        { mNativeContent?.onFacebookButton() }

        // The first page is built last, after every view is bound and every click is wired,
        // because its constructor receives this fragment.
        mNativeContent = NativeContentFirst(this)
    }

    override fun onDestroy()
    {
        MyLog.d("[NativeContentFragment](${hashCode()}) onDestroy")

        super.onDestroy()

        // Disposes the current page's subscriptions, then the fragment's own click subscriptions.
        mNativeContent?.dispose()

        mCompositeDisposable.dispose()
    }

    fun changeView(page: NativePage)
    {
        // Disposes the outgoing page before the background changes and the new page is built. Only
        // Top, Main, Driving and Result build a new object; for any other value the field keeps
        // the previous one.
        mNativeContent?.dispose()

        // 背景画像をセット
        setBackgroundImage(page)

        when( page )
        {
            NativePage.Top -> mNativeContent = NativeContentTop(this)

            NativePage.Main -> mNativeContent = NativeContentMain(this)

            NativePage.Driving -> mNativeContent = NativeContentDriving(this)

            NativePage.Result -> mNativeContent = NativeContentResult(this)

            else -> { }
        }
    }

    private fun setBackgroundImage(page: NativePage)
    {
        // Driving and Result share one image. For any other page the path stays unset, so the
        // length check skips loading and the current background stays in place.
        var file = ""

        when( page )
        {
            NativePage.Top -> file = "file:///android_asset/bg/bg_top.jpg"

            NativePage.Main -> file = "file:///android_asset/bg/bg_main.jpg"

            NativePage.Driving -> file = "file:///android_asset/bg/bg_driving.jpg"
            NativePage.Result -> file = "file:///android_asset/bg/bg_driving.jpg"

            else -> { }
        }

        if( file.length > 0 )
        {
            // fit() makes Picasso wait until the ImageView is measured. centerInside() then scales
            // the image to fit within those bounds without cropping.
            Picasso.with(context).load(file).fit().centerInside().into(mBackgroundImageView)
        }
    }

    private fun setClickEvent(view: View?, handler:()->Unit)
    {
        if( view != null )
        {
            // throttleFirst passes the first click and drops any more within 500 ms. For example,
            // taps at 0, 200 and 600 ms run the handler at 0 and 600. throttleFirst emits on a
            // computation scheduler, so observeOn moves the handler back to the main thread before
            // it touches views.
            RxView.clicks(view).throttleFirst(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ handler() }).addTo(mCompositeDisposable)
        }
    }

    enum class BackgroundImage(value: String)
    {
        Top("file:///android_asset/bg/bg_top.jpg"),
        Main("file:///android_asset/bg/bg_main.jpg"),
        Driving("file:///android_asset/bg/bg_driving.jpg")
    }
}
