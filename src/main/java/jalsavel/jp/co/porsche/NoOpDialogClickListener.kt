/*
 * Dialog click listener ignoring both the dialog and pressed button.
 */
package jalsavel.jp.co.porsche

import android.content.DialogInterface

internal object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // NOP
    }
}
