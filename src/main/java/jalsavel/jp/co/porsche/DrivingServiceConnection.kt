/*
 * Holds the driving service obtained on bind and forwards state queries and stop or abort calls to
 * it. Before onServiceConnected runs, the flags read false, the debug stream is null, and stop and
 * abort do nothing.
 */
package jalsavel.jp.co.porsche

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class DrivingServiceConnection : ServiceConnection {
    private var mService: DrivingService? = null
    /**
     * Emits, on each connection, whether the service was already running. A PublishSubject gives
     * late subscribers no earlier value.
     */
    private val onBindSubject: PublishSubject<Boolean> = PublishSubject.create()

    val isBind: Boolean get() = mService?.isBind ?: false
    val didStop: Boolean get() = mService?.didStop ?: false

    val onBindObservable: Observable<Boolean> get() = onBindSubject

    val onDebugObservable: Observable<String>? get() = mService?.onDebugObservable

    fun stop() {
        MyLog.d("[RootActivity][mServiceConnection](${hashCode()}) stop")
        mService?.stop()
    }

    fun abort() {
        mService?.abort()
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        MyLog.d("[RootActivity][mServiceConnection](${hashCode()}) onServiceConnected $name $service")

        // Throws ClassCastException for any other binder.
        service as DrivingService.LocalBinder

        mService = service.getService()
        onBindSubject.onNext(mService?.isRunning ?: false)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        MyLog.d("[RootActivity][mServiceConnection](${hashCode()}) onServiceDisconnected $name")
    }
}
