/*
 * Contract for a driving service that callers start, abort or stop while observing its results and
 * optional debug text.
 */
package jalsavel.jp.co.porsche

import io.reactivex.Observable

interface IDrivingServiceController {
    val onDrivingResult: Observable<DrivingService.Result>
    val onDebugObservable: Observable<String>?
    fun startDrivingService()
    fun abortDrivingService()
    fun stopDrivingService()
}
