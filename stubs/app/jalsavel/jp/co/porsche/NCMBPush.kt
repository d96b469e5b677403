// Stand-in for the push-notification service's setup (NIFCLOUD mobile backend), which cannot be
// had here: it registers nothing and receives no push.
package jalsavel.jp.co.porsche

import android.content.Context

object NCMBPush {
    fun setup(context: Context) {
        MyLog.d("[NCMBPush] setup ${context.packageName}: push stand-in, nothing registered")
    }
}
