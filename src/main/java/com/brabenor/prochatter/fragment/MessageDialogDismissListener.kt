/*
 * Button handler that dismisses a dialog held in a shared reference. It does nothing while the
 * reference is null or the dialog is hidden, so it can be created before the dialog exists.
 */
package com.brabenor.prochatter.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class MessageDialogDismissListener (private val messageDialog: Ref.ObjectRef<AlertDialog?>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, id: Int) {
        if (messageDialog.element != null && messageDialog.element!!.isShowing) {
            messageDialog.element?.dismiss()
        }
    }
}
