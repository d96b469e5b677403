/*
 * Receives broadcasts that carry a DrivingService.Result as JSON under the "result" extra, decodes
 * it with Gson and republishes it through a PublishSubject delivered on the main thread. A
 * PublishSubject keeps nothing, so subscribers see only results broadcast after they subscribe.
 */
package jalsavel.jp.co.porsche

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

class MyBroadcastReceiver : BroadcastReceiver() {

    val onResultObservable: Observable<DrivingService.Result>
        get() = onResultSubject.observeOn(AndroidSchedulers.mainThread())

    private val onResultSubject = PublishSubject.create<DrivingService.Result>()

    override fun onReceive(context: Context?, intent: Intent?) {
        MyLog.d("[MyBroadcastReceiver] onReceive $intent")
        // Intents without a result string are ignored, and malformed JSON is logged and dropped,
        // so the subject never receives an error.
        intent?.extras?.getString("result")?.let { json ->
            try {
                val result = Gson().fromJson(json, DrivingService.Result::class.java)
                MyLog.d("[MyBroadcastReceiver] onReceive result ${result.errorReason}")
                onResultSubject.onNext(result)
            } catch (e: Exception) {
                MyLog.e("[MyBroadcastReceiver] error", e)
            }
        }
    }
}
