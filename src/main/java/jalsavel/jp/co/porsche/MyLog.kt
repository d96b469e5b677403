/*
 * Wraps android.util.Log under one fixed tag and writes debug and error lines only when
 * Config.DEVELOP is true.
 */
package jalsavel.jp.co.porsche

import android.util.Log

class MyLog {

    companion object {

        var LOGTAG = "porsche70"
            private set
        val OUTPUT = Config.DEVELOP

        fun d(msg: String) {
            if (OUTPUT) Log.d(LOGTAG, msg)
        }

        fun e(msg: String, tr: Throwable) {
            if (OUTPUT) Log.e(LOGTAG, msg, tr)
        }
    }

}
