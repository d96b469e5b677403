/*
 * End-to-end drive tests built on Host. Each test launches a logged-in user and starts
 * DrivingService. It then feeds GPS fixes through Host.move and checks the histories and
 * incentives that the server replacement records. It also checks the Result screen, the dialogs
 * and the stored total in user.dat. The tests cover normal stops, low battery, repeated fixes
 * outside Japan, too-fast jumps, the minimum record distance, retries after failed posts, quick
 * stops, failed starts and relaunch.
 */
package jalsavel.jp.co.porsche

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.BatteryManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DriveTest {

    /**
     * Reads the text of a TextView in the activity as a String.
     */
    private fun text(activity: RootActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Launches the user, taps start, waits for the Driving page, then sends the first fix. It
     * waits until the server holds a history, which is created by the begin-record post.
     */
    private fun driving(userId: String): RootActivity {
        val activity = Host.launchLoggedIn(userId)
        Host.startDrive(activity)
        Host.waitUntil("Driving") { Host.page().nativePage == NativePage.Driving }
        Host.move(35.6400, 139.7454)
        Host.waitUntil("begin record") { Host.history(userId) != null }
        Thread.sleep(500)
        return activity
    }

    /**
     * Compares by identity with the service's own receiver field, so any other registered receiver
     * does not count.
     */
    private fun batteryReceiverRegistered() = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .any { it.broadcastReceiver === Host.service!!.mBatteryBroadcastReceiver }

    /**
     * Waits for the Result page, then checks that the loading overlay is gone.
     */
    private fun result(activity: RootActivity) {
        Host.waitUntil("Result") { Host.page().nativePage == NativePage.Result }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.containerLoading).visibility)
    }

    @Test
    fun driveRecordsEarnsStopsAndShowsTheResult() {
        val activity = driving("drive-user")
        // During a drive, the first button reads Stop ("ストップ").
        assertEquals("ストップ", text(activity, R.id.buttonFirst))
        val history = Host.history("drive-user")!!
        Host.move(35.6450, 139.7454)
        Host.waitUntil("posted fix") { history.positions.size == 2 }
        Host.move(35.6540, 139.7454)
        Host.waitUntil("posted fix") { history.positions.size == 3 }
        // After three fixes no incentive has been earned yet. The fourth fix at 35.6570 earns
        // incentive "1".
        assertTrue(Host.server.earned["drive-user"].isNullOrEmpty())
        Host.move(35.6570, 139.7454)
        Host.waitUntil("earned incentive") { Host.server.earned["drive-user"] == setOf("1") && history.positions.size == 4 }
        // This fix is four hours after the last one. The long jump therefore passes the speed
        // check and is posted as the fifth position.
        Host.move(34.6880, 135.5262, 4 * 3600)
        Host.waitUntil("posted fix") { history.positions.size == 5 }
        Host.click(activity.findViewById(R.id.buttonFirst))
        result(activity)
        assertEquals("ended", history.state)
        // Stopping adds a sixth position with the end record.
        assertEquals(6, history.positions.size)
        assertEquals(setOf("1"), Host.server.earned["drive-user"])
        val km = text(activity, R.id.textViewCurrentDistance)
        // zipWithNext gives five segments for six positions. dropLast(1) removes the segment to
        // the end position. The remaining four are summed in metres, divided by 1000 and rounded
        // to the nearest whole km.
        assertEquals("${Math.rint(history.positions.zipWithNext { a, b -> distance(a, b) }.dropLast(1).sum() / 1000).toInt()}", km)
        assertEquals(km, text(activity, R.id.textViewTotalDistance))
        // user.dat holds the running total in km as plain text.
        assertEquals(km, File(activity.filesDir, "user.dat").readText())
        assertEquals("東京タワーを", text(activity, R.id.textViewIncentiveName))

        Host.click(activity.findViewById(R.id.buttonIncentiveDetail))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.containerIncentiveDetail).visibility)
        Host.click(activity.findViewById(R.id.textViewCloseIncentiveDetail))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.containerIncentiveDetail).visibility)

        // When no Twitter app can be resolved, the button opens the share URL with the message
        // URL-encoded. Once a ResolveInfo for ACTION_SEND text/plain is added, the same button
        // sends the text to that package.
        Host.click(activity.findViewById(R.id.buttonTwitter))
        val message = "Driving Trackerで${km}km走行しました。\nhttps://driving.example"
        assertEquals("https://twitter.com/share?text=" + java.net.URLEncoder.encode(message, "utf-8"), shadowOf(activity).nextStartedActivity.dataString)
        Host.click(activity.findViewById(R.id.buttonFacebook))
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https://driving.example", shadowOf(activity).nextStartedActivity.dataString)
        val twitter = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.twitter.android"; name = "com.twitter.composer.ComposerActivity" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("text/plain"), twitter)
        Thread.sleep(500)
        Host.click(activity.findViewById(R.id.buttonTwitter))
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.twitter.android", sent.`package`)
        assertEquals(message, sent.getStringExtra(Intent.EXTRA_TEXT))

        Host.click(activity.findViewById(R.id.buttonHome))
        assertEquals(NativePage.Main, Host.page().nativePage)
    }

    private fun distance(a: Map<String, Any?>, b: Map<String, Any?>): Double {
        val result = FloatArray(1)
        android.location.Location.distanceBetween(a["lat"] as Double, a["lng"] as Double, b["lat"] as Double, b["lng"] as Double, result)
        return result[0].toDouble()
    }

    @Test
    fun batteryLowStopsTheDriveAndAddsToAnEarlierTotal() {
        val activity = driving("battery-user")
        // An earlier total of 120 km is stored before the low-battery stop.
        File(activity.filesDir, "user.dat").writeText("120")
        Host.move(35.6500, 139.7454)
        Host.waitUntil("posted fix") { Host.history("battery-user")!!.positions.size == 2 }
        // Level 9 of scale 100 is 9 %, which ends the drive as killed.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 9).putExtra(BatteryManager.EXTRA_SCALE, 100))
        result(activity)
        assertEquals("killed", Host.history("battery-user")!!.state)
        // 35.6400 to 35.6500 is about 1.1 km, so the current distance is 1. The total becomes 120
        // + 1 = 121.
        assertEquals("1", text(activity, R.id.textViewCurrentDistance))
        assertEquals("121", text(activity, R.id.textViewTotalDistance))
        assertEquals("バッテリー残量が少ないため処理を中断しました", Host.dialogMessage())
        assertEquals(View.INVISIBLE, activity.supportFragmentManager.fragments[0].view!!.findViewById<View>(R.id.containerIncentive).visibility)
    }

    @Test
    fun sixFixesInARowOutsideJapanStopTheDrive() {
        val activity = driving("outside-user")
        // Five fixes outside Japan, then one inside, reset the count. Five more outside still
        // leave the drive running. The sixth in a row ends it.
        repeat(5) { Host.move(31.2 + it * 0.01, 121.4) }
        Host.move(35.6400, 139.7454)
        repeat(5) { Host.move(31.2 + it * 0.01, 121.4) }
        assertEquals(NativePage.Driving, Host.page().nativePage)
        Host.move(31.3, 121.4)
        result(activity)
        assertEquals("killed", Host.history("outside-user")!!.state)
        assertEquals("位置異常を検出したため中断しました", Host.dialogMessage())
    }

    @Test
    fun jumpsFasterThanMaxSpeedAreRefusedAndFourInARowStopTheDrive() {
        val activity = driving("speed-user")
        val history = Host.history("speed-user")!!
        // Fixes 10 s apart that jump about 0.1° of latitude (roughly 11 km) are refused. Three
        // refusals do not stop the drive, and the normal fix after them is posted.
        repeat(3) { Host.move(35.74 + it * 0.01, 139.7454, 10) }
        Host.move(35.6500, 139.7454)
        Host.waitUntil("posted fix") { history.positions.size == 2 }
        repeat(3) { Host.move(35.75 + it * 0.01, 139.7454, 10) }
        assertEquals(NativePage.Driving, Host.page().nativePage)
        // user.dat is made a directory, so the stored total cannot be used. The Result screen
        // still shows 1 for both distances.
        File(activity.filesDir, "user.dat").mkdir()
        Host.move(35.78, 139.7454, 10)
        result(activity)
        // Refused fixes are never posted, so only the first two positions remain.
        assertEquals(2, history.positions.size)
        assertEquals("1", text(activity, R.id.textViewCurrentDistance))
        assertEquals("1", text(activity, R.id.textViewTotalDistance))
        assertEquals("位置異常を検出したため中断しました", Host.dialogMessage())
    }

    @Test
    fun fixesCloserThanTheConfiguredDistanceAreNotRecorded() {
        val activity = driving("trigger-user")
        val history = Host.history("trigger-user")!!
        // 35.6415 is about 167 m from the last recorded fix and is skipped. 35.6430 is about 333 m
        // away and is recorded. The threshold therefore lies between the two.
        Host.move(35.6415, 139.7454)
        Host.move(35.6430, 139.7454)
        Host.waitUntil("posted fix") { history.positions.size == 2 }
        assertEquals(35.6430, history.positions[1]["lat"])
        Host.click(activity.findViewById(R.id.buttonFirst))
        result(activity)
        // The end record repeats the last recorded fix.
        assertEquals(35.6430, history.positions.last()["lat"])
    }

    @Test
    fun recordPostsRetryAfter408AndDroppedConnections() {
        // Begin record fails first with a 408 and then with a dropped connection before it
        // succeeds. The record post fails the same two ways in the other order.
        Host.server.failNext("/api/record/begin", "408", "drop")
        Host.server.failNext("/api/record", "drop", "408")
        val activity = driving("retry-user")
        Host.move(35.6500, 139.7454)
        val history = Host.history("retry-user")!!
        Host.waitUntil("posted fix") { history.positions.size == 2 }
        // A 500 on the next record post loses no fix: both later fixes reach the server in order.
        Host.server.failNext("/api/record", "500")
        Host.move(35.6550, 139.7454)
        Host.move(35.6600, 139.7454)
        Host.waitUntil("posted fixes") { history.positions.size > 2 }
        assertEquals(listOf(35.6550, 35.6600), history.positions.drop(2).map { it["lat"] })
    }

    @Test
    fun stopRightAfterTheStartEndsTheDriveAndLeavesNoBatteryReceiver() {
        val activity = Host.launchLoggedIn("quick-stop-user")
        Host.startDrive(activity)
        Host.waitUntil("Driving") { Host.page().nativePage == NativePage.Driving }
        // Stops the drive before any fix is sent. The drive still ends on Result, and after the
        // pause the battery receiver is no longer registered.
        activity.stopDrivingService()
        result(activity)
        Thread.sleep(600)
        assertFalse(batteryReceiverRegistered())
    }

    @Test
    fun startOutcomesOtherThanSuccessAbortTheServiceWithTheirDialog() {
        val activity = Host.launchLoggedIn("start-user")
        // A broadcast whose result is not valid JSON comes first, and the later checks show that
        // it breaks nothing.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(DrivingService.BROADCAST_ACTION_NAME).putExtra("result", "{"))
        // Without location permission the start is refused with the "location access not allowed"
        // dialog, and the service stops.
        Host.startDrive(activity, grant = false)
        Host.waitUntil("dialog") { Host.page().nativePage == NativePage.Main && Host.service!!.didStop }
        assertEquals("位置情報アクセスが許可されていないため開始できません", Host.dialogMessage())
        Thread.sleep(600)
        assertFalse(batteryReceiverRegistered())
        // With an empty user the start shows the generic error dialog.
        Store.userSubject.onNext(Model.User())
        Thread.sleep(500)
        Host.startDrive(activity)
        Host.waitUntil("dialog") { Host.dialogMessage() == "エラーが発生しました" }
        Store.userSubject.onNext(Model.User().apply { user_id = "start-user"; status = 1 })
        // With the server stopped the start shows a network error dialog. The server is restarted
        // even if the wait fails.
        Host.server.stop()
        try {
            Thread.sleep(500)
            Host.startDrive(activity)
            Host.waitUntil("dialog") { Host.dialogMessage().startsWith("ネットワークエラー") }
        } finally {
            Host.server.start()
        }
        assertEquals(NativePage.Main, Host.page().nativePage)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.containerLoading).visibility)
    }

    @Test
    fun relaunchDuringADriveShowsDrivingOrAbortsWithoutASession() {
        driving("relaunch-user")
        Host.launch()
        Host.waitUntil("Driving") { Host.page().nativePage == NativePage.Driving }
        // Clearing the cookie store removes the session, so the next launch lands on Top and the
        // running service stops.
        RuntimeEnvironment.getApplication().getSharedPreferences("CookiePersistence", 0).edit().clear().commit()
        Host.launch()
        Host.waitUntil("Top") { Host.page().nativePage == NativePage.Top }
        assertTrue(Host.service!!.didStop)
    }
}
