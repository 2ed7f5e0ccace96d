/*
 * Turns any button press on the settings dialog into a call to MainActivity.confirmDialog, passing
 * the input views, switches, scale list and spinners given at construction plus the dialog and
 * pressed button.
 */
package com.lorvetro.scanapp2

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat

/**
 * Holds the dialog's input views and scales so confirmDialog can read them once a button is
 * pressed.
 */
class MainActivityDialogListener(
    private val activity: MainActivity,
    private val apiUrlInput: EditText,
    private val apiKeyInput: EditText,
    private val soundSwitch: SwitchCompat,
    private val vibrationSwitch: SwitchCompat,
    private val scales: Array<String>,
    private val fontScaleSpinner: Spinner,
    private val tableFontScaleSpinner: Spinner
) : DialogInterface.OnClickListener {
    /**
     * The which value goes on unchanged, so this listener does not distinguish between buttons
     * itself.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The same view references are passed on each click, so every call sees the views' current
        // contents.
        MainActivity.confirmDialog(
            activity,
            apiUrlInput,
            apiKeyInput,
            soundSwitch,
            vibrationSwitch,
            scales,
            fontScaleSpinner,
            tableFontScaleSpinner,
            dialog,
            which
        )
    }
}
