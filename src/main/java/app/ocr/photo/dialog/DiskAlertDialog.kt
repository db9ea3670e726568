package app.ocr.photo.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.photo.translation.R

/**
 * Tells the user that storage is almost full; its only button calls the host's exit().
 */
class DiskAlertDialog : DialogFragment() {

    interface DiskAlertListener {
        fun exit()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // AlertDialog buttons dismiss the dialog; exit() is called only when the host activity
        // implements DiskAlertListener.
        return AlertDialog.Builder(requireContext())
            .setMessage(R.string.disk_space_low)
            .setPositiveButton(R.string.exit) { _, _ -> (activity as? DiskAlertListener)?.exit() }
            .create()
    }
}
