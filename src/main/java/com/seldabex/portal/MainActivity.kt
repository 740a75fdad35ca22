/*
 * Hosts the Compose UI and relays file-chooser results to an android.webkit ValueCallback. A
 * caller stores the callback via setFilePathCallback and launches a chooser intent through
 * fileChooserLauncher. The launcher's handler turns the result into a Uri array, delivers it and
 * clears the callback.
 */
package com.seldabex.portal

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    val fileChooserLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        val resultUris = if (result.resultCode == RESULT_OK && data != null) {
            val dataString = data.dataString
            val clipData = data.clipData
            when {
                // Multiple picks arrive as clipData, so it wins over dataString; a cancelled or
                // empty result delivers null.
                clipData != null -> Array(clipData.itemCount) { i ->
                    clipData.getItemAt(i).uri
                }
                dataString != null -> arrayOf(Uri.parse(dataString))
                else -> null
            }
        } else null
        filePathCallback?.onReceiveValue(resultUris)
        filePathCallback = null
    }

    fun setFilePathCallback(callback: ValueCallback<Array<Uri>>?) {
        // A still-pending callback gets null first, so replacing it never leaves a request
        // unanswered.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            App()
        }
    }
}
