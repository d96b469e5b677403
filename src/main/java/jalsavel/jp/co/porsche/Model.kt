/*
 * Plain mutable data holders whose fields are all nullable and named in snake_case, so an absent
 * value stays null; the response types extend Status to share its status code. RecordPosition adds
 * a timestamp to Position and can be built from an Android Location.
 */
package jalsavel.jp.co.porsche

import android.location.Location
import java.util.Date

object Model {

    open class Status {
        var status: Int? = null
    }

    class Login: Status() {
        var user_id: String? = null
        var session_id: String? = null
    }

    class User: Status() {
        var user_id: String? = null
        var user_name: String? = null
        var user_place: String? = null
        var birthday: Int? = null
        var sex: Int? = null
        var car_brand: String? = null
        var car_model_id: Int? = null
        var car_model: String? = null
        var update_at: String? = null
        var create_at: String? = null
    }

    open class Position {
        var lat: Double? = null
        var lng: Double? = null
    }

    class Incentive {
        var id: String? = null
        var url: String? = null
        var title: String? = null
        var body: String? = null
        var image: String? = null
        var content: String? = null
        var positions: List<Position>? = null
        var threshold: Double? = null
        var release_at: String? = null
        var update_at: String? = null
        var create_at: String? = null
    }

    class IncentiveList: Status() {
        var incentive: List<Incentive>? = null
        var more: Boolean? = null
    }

    class History: Status() {
        var history_id: String? = null
    }

    /**
     * Both constructors set all three fields, so a RecordPosition never starts with null lat, lng
     * or time; the no-argument form gives zero coordinates.
     */
    class RecordPosition: Position {
        var time: String? = null

        constructor() {
            this.lat = 0.0
            this.lng = 0.0
            this.time = ""
        }

        constructor(lat: Double, lng: Double, time: String) {
            this.lat = lat
            this.lng = lng
            this.time = time
        }

        companion object {
            /**
             * Location.time is epoch milliseconds; it is written with toFormattedString's default
             * pattern yyyy-MM-dd'T'HH:mm:ss, and SimpleDateFormat uses the device's default time
             * zone.
             */
            fun fromLocation(location: Location): RecordPosition {
                val c = Date(location.time)
                val time = c.toFormattedString()
                return RecordPosition(location.latitude, location.longitude, time)
            }
        }
    }

    class Rec {
        var distance: Double? = null
    }

    // { "rec": { "distance": 0.8 } }
    class Config {
        var rec: Rec? = null
    }

}
