/*
 * Runs a foreground service that records one drive. Each start command checks location and the
 * signed-in user, downloads the incentive targets and a recording distance, and then turns GPS or
 * network fixes into server records. Fixes pass from onLocationChanged through a subject into the
 * handler built in start(). That handler filters them against a lat/lng box and a speed cap, adds
 * up the distance, and posts buffered positions once a history id exists. Every outcome lands in
 * one Result, which is sent as JSON in a broadcast. A client stop and a low battery both end in
 * stop(isSuccess, reason), which closes the server record before the service stops.
 */
package jalsavel.jp.co.porsche

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.IBinder
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.ReplaySubject
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The location calls in the body run only after an ACCESS_FINE_LOCATION check in startLocation and
 * stopLocation; the service acts as its own LocationListener.
 */
@SuppressLint("MissingPermission")
class DrivingService : Service(), LocationListener {

    companion object {
        /**
         * This is the action of the broadcast sent by sendResultToActivity, so a receiver must
         * register for this string to get the "result" extra.
         */
        val BROADCAST_ACTION_NAME = "jalsavel.jp.co.porsche.DrivingService"
    }

    /**
     * The value is stored in Result.errorReason. SuccessPrepare is the only value from prepare()
     * that lets recording begin, and stop() uses None when no reason is given.
     */
    enum class ErrorReason {
        Unknown,
        None,
        NoUser,
        BatteryLow,
        DeniedLocation,
        ChangeAuthorization,
        InvalidLocation,
        NetworkError,
        Kill,
        SuccessPrepare
    }

    /**
     * Holds one reachable target point. flatten in prepare() builds one instance per position of a
     * server incentive, so several instances can share an id and differ only in lat and lng.
     */
    class Incentive(id: String, threshold: Double, release_at: Date?, lat:Double, lng:Double, title:String, image:String, content:String, exist:Boolean) {
        var id: String = ""
        var threshold: Double = 0.0
        var release_at: Date? = null
        var lat:Double = 0.0
        var lng:Double = 0.0
        var title:String = ""
        var image:String = ""
        var content:String = ""
        var exist:Boolean = false

        init {
            this.id = id
            this.threshold = threshold
            this.release_at = release_at
            this.lat = lat
            this.lng = lng
            this.title = title
            this.image = image
            this.content = content
            this.exist = exist
        }

        /**
         * Built from the id on each read: for id "a1" the result is Config.API_BASE_URL followed
         * by "/shared/images/a1.png".
         */
        val imageUrl : String
            get() {
                return Config.API_BASE_URL + "/shared/images/${id}.png"
            }
    }

    /**
     * Holds the state of the current run. prepare() replaces it with a fresh instance each time,
     * and sendResultToActivity serializes it whole with Gson.
     */
    class Result {
        var isSuccess = false
        /**
         * Stays null until the first fix inside the box arrives; that null is what makes start()
         * send the begin record.
         */
        var latestLocation: Location? = null
        /**
         * Adds meters from accepted steps only, so rejected jumps and moves under the trigger
         * distance are never counted.
         */
        var totalDistance = 0.0
        var totalDistanceKm: Int = 0
            get() = Math.rint(totalDistance / 1000.0).toInt()
        var userId = ""
        /**
         * Stays empty until postBeginRecord succeeds. stop() uses this emptiness to decide whether
         * an end or kill call is needed at all.
         */
        var historyId: String = ""
        var errorReason: ErrorReason = ErrorReason.Unknown
        /**
         * Lists the incentives reached during this run, with at most one entry per id.
         */
        var incentives = mutableListOf<Incentive>()
    }

    /**
     * Set by abort() and by terminate() inside stop(), and cleared again on each start command.
     */
    var didStop = false
        private set
    /**
     * Stays true from the first start command until onDestroy; ending the run alone does not clear
     * it.
     */
    var isRunning = false
        private set

    /**
     * True when either the GPS or the network provider is on. It is also false while
     * mLocationManager is still null before onCreate.
     */
    val isLocationEnabled: Boolean
        get() {
            return mLocationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true || mLocationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true
        }

    override fun onCreate() {
        super.onCreate()

        debug("[DrivingService] onCreate")

        // On API 26 and later the channel must exist before startForeground_Oreo posts to it, so
        // it is created here, ahead of any start command.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupNotification_Oreo()
        }

        // Shared by isLocationEnabled, startLocation and stopLocation.
        mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun setupNotification_Oreo() {
        MyLog.d("[DrivingService] setupNotification_Oreo")
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This channel id must match the one passed to Notification.Builder in
        // startForeground_Oreo. Low importance, with lights and vibration off, keeps the ongoing
        // notice quiet.
        val channel = NotificationChannel("jalsavel", "計測中", NotificationManager.IMPORTANCE_LOW)
        channel.enableLights(false)
        channel.enableVibration(false)
        notificationManager.createNotificationChannel(channel)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun startForeground_Oreo(startId : Int) {
        MyLog.d("[DrivingService] startForeground_Oreo")
        val intent = Intent(this, RootActivity::class.java)
        // Tapping the notification opens RootActivity. With request code 0 and
        // FLAG_UPDATE_CURRENT, an existing pending intent is reused and its extras are replaced.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        val notification = Notification.Builder(this, "jalsavel")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("Driving Tracker")
                .setContentText("走行ルートを計測中...")
                .build()

        // The startId of the command doubles as the notification id.
        startForeground(startId, notification)
    }

    private fun startForeground(startId : Int) {
        MyLog.d("[DrivingService] startForeground")
        // ContentIntent
        val intent = Intent(this, RootActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // Below API 26 the channel id is ignored, so an empty string is accepted here.
        val notification = NotificationCompat.Builder(this, "")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("Driving Tracker")
                .setContentText("走行ルートを計測中...")
                .build()

        startForeground(startId, notification)
    }

    /**
     * First goes to the foreground, then resets the flags and runs prepare(). On SuccessPrepare,
     * start() subscribes to fixes and requests updates, and a false return from it is reported as
     * DeniedLocation. Any other reason, or a failed prepare, ends the service through abort().
     * Every branch broadcasts the Result once.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        MyLog.d("[DrivingService] onStartCommand $intent, $flags, $startId")

        // フォアグラウンドサービスとして起動
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground_Oreo(startId)
        } else {
            startForeground(startId)
        }

        didStop = false
        isRunning = true

        // 実行
        prepare().observeOn(AndroidSchedulers.mainThread()).subscribe({ errorReason ->
            mCurrentResult?.apply {
                this.errorReason = errorReason

                // This block runs on the main thread because of observeOn. start() calls
                // requestLocationUpdates without a Looper, so fixes arrive on the main looper and
                // the location handler also runs there.
                if (errorReason == ErrorReason.SuccessPrepare) {
                    if (!start()) {
                        this.errorReason = ErrorReason.DeniedLocation
                        // start() may already have scheduled the battery receiver timer, so it is
                        // cancelled before the service stops.
                        unregisterBatteryReceiver()
                        abort()
                    }
                } else {
                    abort()
                }

                sendResultToActivity()
            }
            MyLog.d("[DrivingService] prepare subscribe errorReason ${mCurrentResult?.errorReason}")
        }, { error ->
            MyLog.e("[DrivingService] prepare error", error)
            mCurrentResult?.apply {
                errorReason = ErrorReason.NetworkError
                abort()
                sendResultToActivity()
            }
        }).addTo(mCompositeDisposable)
        // With START_NOT_STICKY the system does not recreate the service to resume a run after the
        // process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        debug("[DrivingService] onDestroy")
        super.onDestroy()

        // Disposing cancels pending API calls and their retry chains. Any later addTo on this
        // disposed composite disposes the new subscription at once.
        mCompositeDisposable.dispose()
        unregisterBatteryReceiver()

        isBind = false
        isRunning = false
    }

    override fun onBind(intent: Intent?): IBinder? {
        MyLog.d("[DrivingService] onBind $intent")
        isBind = true
        return mBinder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        MyLog.d("[DrivingService] onUnbind $intent")
        isBind = false
        // Returning true makes the system call onRebind, not onBind, for later binds.
        return true
    }

    override fun onRebind(intent: Intent?) {
        MyLog.d("[DrivingService] onRebind")
        isBind = true
        super.onRebind(intent)
    }

    /**
     * Does nothing while mCurrentResult is null. Otherwise the whole Result, including
     * latestLocation and incentives, goes out as one JSON string under the "result" extra.
     */
    internal fun sendResultToActivity() {
        MyLog.d("[DrivingService] sendResultToActivity")
        mCurrentResult?.let {
            val json = Gson().toJson(it)
            val broadCastIntent = Intent().apply {
                putExtra("result", json)
                action = BROADCAST_ACTION_NAME
            }
            sendBroadcast(broadCastIntent)
        }
    }

    // ------------------------------------------------------
    // 0. ログ回り
    // ------------------------------------------------------
    private val onDebugSubject = ReplaySubject.create<String>(255)
    /**
     * The subject replays up to the last 255 lines to any new subscriber, so a screen that
     * subscribes late still sees the recent log.
     */
    val onDebugObservable: Observable<String>
        get() = onDebugSubject

    /**
     * Acts only when Config.DRIVING_LOG is on. Each line goes to MyLog, the replay subject and a
     * text file on external storage. A failed file write is logged and does not stop the caller.
     */
    internal fun debug(message: String) {
        if (Config.DRIVING_LOG) {
            val text = Date().toFormattedString() + " " + message + "\n"
            MyLog.d(text)
            onDebugSubject.onNext(text)

            try {
                // ログをファイルに書き込む
                val path = Environment.getExternalStorageDirectory().path + "/jalsavel_log.txt"
                val file = File(path)
                // 作成
                if (!file.exists()) {
                    file.createNewFile()
                }
                file.appendText(text)
            } catch (e: Exception) {
                MyLog.e("", e)
            }
        }
    }

    // ------------------------------------------------------
    // 1. 準備
    // ------------------------------------------------------
    private val MIN_LAT = 20.2531
    /**
     * The bounding box is in degrees. A fix outside it is not recorded and counts toward an
     * InvalidLocation stop in start().
     */
    private val MAX_LAT = 45.5484261
    private val MIN_LNG = 122.5601
    private val MAX_LNG = 153.5911
    /**
     * The upper limit, in meters per second, for the step speed computed in start().
     */
    private val MAX_SPEED = 111.111111

    /**
     * Holds every subscription of the service, including the retry chains, so onDestroy can cancel
     * them together.
     */
    private var mCompositeDisposable = CompositeDisposable()

    private val mBinder = LocalBinder()

    /**
     * Replaced by config.rec.distance when the config response carries that value.
     */
    private var mRecordTriggerDistance = 100.0   // 記録のトリガーとなる距離(m)
    /**
     * The incentive points still to be reached. prepare() fills the list, and start() shrinks it
     * whenever an id is collected.
     */
    private var mTargetIncentives = listOf<Incentive>()

    private var mLocationManager : LocationManager? = null
    private var mCurrentResult : Result? = null
    /**
     * Holds the pending 500 ms delay before the battery receiver is registered.
     * unregisterBatteryReceiver disposes it, so a stop before the delay ends prevents the
     * registration.
     */
    private var mBatteryReceiverTimer : Disposable? = null
    private var isBatteryReceiverRegistered = false
    var isBind = false
        private set

    /**
     * Lets a client in the same process get the service object after bindService, then call stop()
     * or read state directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): DrivingService {
            return this@DrivingService
        }
    }

    /**
     * Expected failures come back as a reason, not as an error. A new Result is created first, so
     * DeniedLocation and NoUser are also broadcast, with a fresh userId. Location is checked
     * before the user, so when both are missing the reason is DeniedLocation.
     */
    private fun prepare(): Single<ErrorReason> {
        return Single.create {  emitter ->
            val user_id = Store.userSubject.value?.user_id ?: ""

            mCurrentResult = Result().apply {
                userId = user_id
            }

            if (!isLocationEnabled) {
                emitter.onSuccess(ErrorReason.DeniedLocation)
            } else if (user_id.isEmpty()) {
                emitter.onSuccess(ErrorReason.NoUser)
            } else {
                var errorCount = 0
                // Allows at most two attempts. errorCount reads 0 and then 1 on the first two
                // calls, and the third call sees 2 and emits NetworkError. Only a thrown error
                // triggers a retry; a status other than 1 ends at once with NetworkError.
                fun getIncentive() {
                    if (errorCount++ >= 2) {
                        emitter.onSuccess(ErrorReason.NetworkError)
                    } else {
                        // zip waits for all three responses, so one failed request fails the whole
                        // attempt.
                        Observables.zip(Api.getIncentiveList().toObservable(), Api.getUserIncentiveList(user_id).toObservable(), Api.getAssetsConfig().toObservable()).subscribe({ (incentiveList, userIncentiveList, config) ->
                            MyLog.d("[DrivingService] prepare Singles.zip config $config")
                            if (incentiveList.status == 1 && userIncentiveList.status == 1) {

                                config.rec?.distance?.let {
                                    mRecordTriggerDistance = it
                                }

                                // Drops incentives that have no positions or no release_at, and
                                // expands the rest into one entry per position. For example, an
                                // incentive with three positions gives three entries with the same
                                // id. Only the first 19 characters of release_at are parsed.
                                fun flatten(incentiveObjects: List<Model.Incentive>): List<Incentive> {
                                    return incentiveObjects.filter {
                                        it.positions?.isNotEmpty() ?: false && it.release_at != null
                                    }.flatMap {
                                        it.positions!!.map {position->
                                            Incentive(
                                                    it.id ?: "",
                                                    it.threshold ?: 0.0,
                                                    it.release_at!!.substring(0, 19).toDate(),
                                                    position.lat ?: 0.0,
                                                    position.lng ?: 0.0,
                                                    it.title ?: "",
                                                    it.image ?: "",
                                                    it.content ?: "",
                                                    false
                                            )
                                        }
                                    }
                                }

                                // If the server list has no incentive array, mTargetIncentives
                                // keeps its previous value.
                                incentiveList.incentive?.let {
                                    val flatIncentiveObjects = flatten(it)
                                    userIncentiveList.incentive?.let {
                                        val flatUserIncentiveObjects = flatten(it)
                                        // Removes every entry whose id appears in the user's list,
                                        // so all positions of an already earned incentive drop out
                                        // together.
                                        mTargetIncentives = flatIncentiveObjects.filter { !flatUserIncentiveObjects.map { it.id }.contains(it.id) }
                                    } ?: run {
                                        mTargetIncentives = flatIncentiveObjects
                                    }
                                }

                                emitter.onSuccess(ErrorReason.SuccessPrepare)
                            } else {
                                emitter.onSuccess(ErrorReason.NetworkError)
                            }
                        }, {
                            getIncentive()
                        }).addTo(mCompositeDisposable)
                    }
                }

                getIncentive()
            }
        }
    }

    /**
     * Stops the run with BatteryLow when the level falls below ten percent. Battery changed is a
     * sticky broadcast, so registering also delivers the current level at once. Level 9 with scale
     * 100 gives 0.09 and stops the run; level 10 gives 0.1 and the run continues. A zero scale is
     * skipped.
     */
    val mBatteryBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            MyLog.d("[mBatteryBroadcastReceiver] onReceive $intent")
            intent?.let {
                if (it.action == Intent.ACTION_BATTERY_CHANGED) {
                    val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, 0)
                    val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)

                    //バッテリー％を計算する
                    if (scale > 0) {
                        val percentage = level.toFloat() / scale.toFloat()
                        MyLog.d("[mBatteryBroadcastReceiver] scale=$scale,level=$level,percentage=$percentage")
                        if (percentage < 0.1) {
                            stop(false, ErrorReason.BatteryLow)
                        }
                    }
                }
            }
        }
    }

    // ------------------------------------------------------
    // 2. レコーディング開始
    // ------------------------------------------------------
    private val onLocationChangedSubject = PublishSubject.create<Location>()

    /**
     * Builds the recording pipeline, then asks for location updates and returns whether a provider
     * was registered. The closures below capture bufferedLocation and isReadyRecord, which live as
     * long as the subscription. isReadyRecord stays false until a history id exists and while a
     * postRecord is in flight, so only one send runs at a time.
     */
    private fun start(): Boolean {
        debug("[DrivingService] start")
        var bufferedLocation = mutableListOf<Location>()
        var isReadyRecord = false

        mBatteryReceiverTimer = Observable.timer(500, TimeUnit.MILLISECONDS).subscribe({
            registerReceiver(mBatteryBroadcastReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            isBatteryReceiverRegistered = true
        }).addTo(mCompositeDisposable)

        // Both counters count consecutive bad fixes and reset on a good one.
        var outsideCount = 0
        var speedOverCount = 0
        onLocationChangedSubject.subscribe({ location ->
            val lat = location.latitude
            val lng = location.longitude
            val time = Date(location.time).toFormattedString()

            if (lat < MIN_LAT || lat > MAX_LAT || lng < MIN_LNG || lng > MAX_LNG) {
                debug("[DrivingService] onLocationChangedSubject $lat,$lng ($time) 日本ではない[$outsideCount]")

                // The count is read before it is incremented, so the sixth consecutive fix outside
                // the box stops the run: counts 0 to 4 only log, and count 5 triggers the stop.
                if (outsideCount++ >= 5) {
                    stop(false, ErrorReason.InvalidLocation)
                }
            } else {
                outsideCount = 0

                mCurrentResult?.let { result ->
                    result.latestLocation?.let { latest ->
                        val distance = location.distanceTo(latest)   // メートル
                        debug("[DrivingService] onLocationChangedSubject $lat,$lng 距離=${distance}m (総距離:${result.totalDistance}m)")

                        // distanceTo gives meters from the last accepted fix, so slow movement
                        // adds up over several fixes until it passes the trigger. Smaller steps
                        // are ignored and do not replace latestLocation.
                        if (distance >= mRecordTriggerDistance) {
                            val msec = location.time - latest.time
                            // Gives meters per second: 150 m over 1000 ms is 150.0, above
                            // MAX_SPEED, while 150 m over 10000 ms is 15.0 and is accepted. Equal
                            // timestamps give a zero divisor and an infinite speed, which counts
                            // as a jump.
                            val speed = distance / (msec / 1000.0)

                            if (speed > MAX_SPEED) {
                                debug("[DrivingService] onLocationChangedSubject $lat,$lng ($time) 位置が極端に変化[$speedOverCount]")
                                // A rejected fix leaves latestLocation unchanged, so the next fix
                                // is measured from the same point. The fourth consecutive jump
                                // stops the run.
                                if (speedOverCount++ >= 3) {
                                    stop(false, ErrorReason.InvalidLocation)
                                }
                            } else {
                                speedOverCount = 0

                                result.totalDistance += distance
                                result.latestLocation = location
                                // Every accepted fix is buffered first, so nothing is lost while
                                // the history id is missing or a send is in flight.
                                bufferedLocation.add(location)

                                if (result.historyId.isNotEmpty()) {
                                    if (isReadyRecord) {
                                        isReadyRecord = false

                                        // Takes a snapshot of the buffer at this moment. Retries
                                        // resend this same snapshot even if more fixes arrive in
                                        // the meantime.
                                        val buffered = bufferedLocation.map { Model.RecordPosition.fromLocation(it) }.toList()

                                        var errorCount = 0
                                        fun postRecord() {
                                            // After ten attempts it gives up on this snapshot but
                                            // marks the state ready again, so the kept buffer goes
                                            // out with the next accepted fix.
                                            if (errorCount++ >= 10) {
                                                isReadyRecord = true
                                            } else {
                                                debug("[DrivingService] postRecord userId=${result.userId} historyId=${result.historyId} positions=${buffered.size}")
                                                Api.postRecord(result.userId, result.historyId, buffered, Date().toFormattedString()).observeOn(AndroidSchedulers.mainThread()).subscribe({ status ->
                                                    when (status.status) {
                                                        1 -> {
                                                            // 送れた分だけ消す。失敗した分は次の送信に含める
                                                            bufferedLocation.subList(0, buffered.size).clear()
                                                            // The snapshot was taken from the front of the
                                                            // buffer, so clearing its size removes exactly the
                                                            // sent fixes and keeps any that arrived during the
                                                            // call.
                                                            isReadyRecord = true
                                                            debug("[DrivingService] postRecord 成功 (総距離:${result.totalDistance})")
                                                        }
                                                        // Both 408 and a missing status retry with the same
                                                        // snapshot.
                                                        408 -> {
                                                            debug("[DrivingService] postRecord リトライ ($errorCount) status=${status.status}")
                                                            postRecord()
                                                        }
                                                        null -> {
                                                            debug("[DrivingService] postRecord リトライ ($errorCount) status=null")
                                                            postRecord()
                                                        }
                                                        else -> {
                                                            // Any other status gives up on this send but keeps
                                                            // the buffer for the next one.
                                                            isReadyRecord = true
                                                            debug("[DrivingService] postRecord error status=${status.status}")
                                                        }
                                                    }
                                                }, {
                                                    debug("[DrivingService] postRecord リトライ ($errorCount)")
                                                    postRecord()
                                                }).addTo(mCompositeDisposable)
                                            }
                                        }
                                        postRecord()
                                    } else {
                                        debug("[DrivingService] !isReadyRecord 位置情報蓄積 bufferedLocation=${bufferedLocation.size}")
                                    }
                                } else {
                                    debug("[DrivingService] historyIdが無い! 位置情報蓄積 bufferedLocation=${bufferedLocation.size}")
                                }
                            }
                        }
                    } ?: run {
                        debug("[DrivingService] 現在地取得 移動開始 $lat,$lng")
                        // The first fix becomes the start point. It is sent with postBeginRecord
                        // and is not added to the buffer or to the distance.
                        result.latestLocation = location

                        var errorCount = 0
                        fun postBeginRecord() {
                            // Allows ten attempts; if none yields a history id, the run stops with
                            // NetworkError. An empty history_id in a response counts as a failure
                            // and is retried.
                            if (errorCount++ >= 10) {
                                stop(false, ErrorReason.NetworkError)
                            } else {
                                debug("[DrivingService] postBeginRecord userId=${result.userId}")
                                Api.postBeginRecord(result.userId, Model.RecordPosition.fromLocation(location), Date().toFormattedString()).subscribe({ history ->
                                    result.apply {
                                        historyId = history.history_id ?: ""
                                        if (result.historyId.isEmpty()) {
                                            debug("[DrivingService] postBeginRecord リトライ($errorCount) status=${history.status}")
                                            postBeginRecord()
                                        } else {
                                            debug("[DrivingService] postBeginRecord 成功")
                                            // From here on, the next accepted fix triggers the
                                            // first postRecord with everything buffered so far.
                                            isReadyRecord = true
                                        }
                                    }

                                }, {
                                    debug("[DrivingService] postBeginRecord リトライ($errorCount)")
                                    postBeginRecord()
                                }).addTo(mCompositeDisposable)
                            }
                        }
                        postBeginRecord()
                    }

                    // インセンティブ
                    if (mTargetIncentives.isNotEmpty()) {
                        // Runs on every fix inside the box, including the first one.
                        var isRemove = false
                        val now = Date()
                        // Keeps only targets that are already released and lie within threshold
                        // meters of this fix.
                        mTargetIncentives.filter { it.release_at!! <= now }.filter{
                            val targetLocation = Location("gps").apply {
                                latitude = it.lat
                                longitude = it.lng
                            }
                            location.distanceTo(targetLocation) <= it.threshold
                        }.forEach { target ->
                            if (!result.incentives.map { it.id }.contains(target.id)) {
                                // If two positions with the same id are both in range, the second
                                // goes to the else branch because the first was just added.
                                result.incentives.add(target)
                                isRemove = true

                                var errorCount = 0
                                fun postIncentive() {
                                    // Allows ten attempts at most; after that the incentive stays
                                    // in result.incentives without a confirmed post.
                                    if (errorCount++ < 10) {
                                        debug("[DrivingService] postIncentive")
                                        Api.postIncentive(result.userId, target.id).subscribe({ status ->
                                            when (status.status) {
                                                // Status 0 marks the target as existing. Any other
                                                // non-null status except 408 only logs it as
                                                // acquired.
                                                0 -> {
                                                    target.exist = true
                                                    debug("[DrivingService] postIncentive インセンティブ獲得済みと判定 ${target.title}")
                                                }

                                                408 -> {
                                                    debug("[DrivingService] postIncentive リトライ($errorCount) status=${status.status}")
                                                    postIncentive()
                                                }

                                                null -> {
                                                    // ステータス無しは何もしない
                                                }

                                                else -> {
                                                    debug("[DrivingService] postIncentive インセンティブ獲得 ${target.title}")
                                                }
                                            }
                                        }, {
                                            debug("[DrivingService] postIncentive リトライ($errorCount)")
                                            postIncentive()
                                        }).addTo(mCompositeDisposable)
                                    }
                                }
                                postIncentive()
                            } else {
                                debug("[DrivingService] インセンティブ取得済みだった ${target.title}")
                            }
                        }

                        if (isRemove) {
                            // Drops every remaining entry with a collected id, so an incentive
                            // with three positions leaves the list as soon as any one of them is
                            // reached.
                            mTargetIncentives = mTargetIncentives.filter { !result.incentives.map { it.id }.contains(it.id) }
                        }
                    }
                }
            }
        }).addTo(mCompositeDisposable)

        // Updates are requested only after the subscription exists, so the PublishSubject has a
        // subscriber for the first fix.
        return startLocation()
    }

    /**
     * A normal end requested by a client; when a history id exists it leads to postEndRecord.
     */
    fun stop() {
        MyLog.d("[DrivingService] stop")
        stop(true)
    }

    /**
     * Stops without a broadcast; the callers in onStartCommand send the Result themselves.
     */
    fun abort() {
        stopSelf()
        didStop = true
    }

    /**
     * Removes location updates and the battery receiver first, so no further fix or battery event
     * starts a second stop. Without a history id nothing is open on the server, so it terminates
     * at once. Otherwise a success closes the record with postEndRecord and a failure calls
     * postKillRecord.
     */
    internal fun stop(isSuccess: Boolean, errorReason : ErrorReason = ErrorReason.None) {
        MyLog.d("[DrivingService] stop isSuccess=${isSuccess}")
        stopLocation()
        unregisterBatteryReceiver()

        // The shared last step: it stops the service and broadcasts the Result with the reason set
        // below.
        fun terminate() {
            stopSelf()
            didStop = true
            sendResultToActivity()
        }

        mCurrentResult?.let { result ->
            result.errorReason = errorReason
            if (result.historyId.isEmpty()) {
                terminate()
            } else {
                // historyIdがある＝何か位置情報を送れてる
                val lastLocation = result.latestLocation?.let { Model.RecordPosition.fromLocation(it) } ?: Model.RecordPosition()
                if (isSuccess) {
                    var errorCount = 0
                    fun postEndRecord() {
                        // Allows three attempts; after that it terminates anyway, so the broadcast
                        // goes out even if the server never confirms.
                        if (errorCount++ >= 3) {
                            terminate()
                        } else {
                            debug("[DrivingService] postEndRecord")
                            Api.postEndRecord(result.userId, result.historyId, lastLocation, Date().toFormattedString()).subscribe({
                                terminate()
                            }, {
                                debug("[DrivingService] postEndRecord リトライ $errorCount")
                                postEndRecord()
                            }).addTo(mCompositeDisposable)
                        }
                    }
                    postEndRecord()
                } else {
                    var errorCount = 0
                    fun postKillRecord() {
                        // Uses the same three-attempt limit as postEndRecord and then terminates
                        // regardless.
                        if (errorCount++ >= 3) {
                            terminate()
                        } else {
                            debug("[DrivingService] postKillRecord")
                            Api.postKillRecord(result.userId, result.historyId).subscribe({
                                terminate()
                            }, {
                                debug("[DrivingService] postKillRecord リトライ $errorCount")
                                postKillRecord()
                            }).addTo(mCompositeDisposable)
                        }
                    }
                    postKillRecord()
                }
            }
        } ?: run {
            terminate()
        }
    }

    // 遅延登録が未実行なら取り消し、登録済みの時だけ解除する
    private fun unregisterBatteryReceiver() {
        mBatteryReceiverTimer?.dispose()
        // unregisterReceiver throws for a receiver that was never registered, so the flag guards
        // the call.
        if (isBatteryReceiverRegistered) {
            isBatteryReceiverRegistered = false
            unregisterReceiver(mBatteryBroadcastReceiver)
        }
    }

    /**
     * Prefers GPS and falls back to the network provider. Returns false without permission,
     * without a LocationManager, or with both providers off, and onStartCommand reports that as
     * DeniedLocation. Updates come at most every 1000 ms and only after 5 m of movement.
     */
    private fun startLocation() : Boolean {
        var result = false
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager?.let { locationManager ->
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    debug("[DrivingService][startLocation] GPS_PROVIDER")
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 5f, this)
                    result = true
                } else {
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        debug("[DrivingService][startLocation] NETWORK_PROVIDER")
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 5f, this)
                        result = true
                    } else {
                        debug("[DrivingService][startLocation] else !!!!!!!!!!")
                        result = false
                    }
                }
            }
        } else {
            result = false
        }
        return result
    }

    private fun stopLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Removes every update this listener requested, whichever provider was used.
            mLocationManager?.removeUpdates(this)
        }
    }

    /**
     * Drops null fixes and pushes the rest straight into the PublishSubject, which keeps nothing
     * for later subscribers. All filtering happens in the handler from start().
     */
    override fun onLocationChanged(location: Location?) {
        location?.let {
            MyLog.d("[DrivingService][onLocationChanged] ${location.latitude},${location.longitude}")
            onLocationChangedSubject.onNext(location)
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        MyLog.d("[DrivingService][onStatusChanged] provider:$provider, status:$status, extras:$extras")
    }

    override fun onProviderEnabled(provider: String?) {
        MyLog.d("[DrivingService][onProviderEnabled] $provider")
    }

    override fun onProviderDisabled(provider: String?) {
        MyLog.d("[DrivingService][onProviderDisabled] $provider")
    }

}
