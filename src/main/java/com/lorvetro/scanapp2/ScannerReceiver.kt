package com.lorvetro.scanapp2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the "scan.rcv.message" broadcast of scanner devices and hands on the code from its
 * "barcode_string" extra.
 */
class ScannerReceiver(private val onScan: (String) -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra("barcode_string")?.let { onScan(it) }
    }
}
