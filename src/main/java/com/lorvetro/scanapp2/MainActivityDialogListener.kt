package com.lorvetro.scanapp2

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat

/**
 * Holds the dialog's input views and options so confirmDialog can read them once a button is
 * pressed.
 */
class MainActivityDialogListener(
    private val activity: MainActivity,
    private val editText: EditText,
    private val editText2: EditText,
    private val switchCompat: SwitchCompat,
    private val switchCompat2: SwitchCompat,
    private val options: Array<String>,
    private val spinner: Spinner,
    private val spinner2: Spinner
) : DialogInterface.OnClickListener {
    /**
     * Passes the dialog and pressed button index straight through, with no checks here.
     */
    override fun onClick(dialog: DialogInterface, i: Int) {
        MainActivity.confirmDialog(
            activity,
            editText,
            editText2,
            switchCompat,
            switchCompat2,
            options,
            spinner,
            spinner2,
            dialog,
            i
        )
    }
}
