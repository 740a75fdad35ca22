/*
 * Logs in from the form's state: it copies the server URL and mode onto the repository, sends the
 * phone, PIN and captcha answer, clears the loading flag, then shows the server's message as a
 * toast. On success it calls onLoginSuccess; on failure it fetches a new captcha and empties the
 * typed answer.
 */
package com.seldabex.portal.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.seldabex.portal.data.AppMode
import com.seldabex.portal.data.Repository

internal suspend fun submitLogin(
    repository: Repository,
    context: Context,
    onLoginSuccess: () -> Unit,
    serverUrlInput: MutableState<String>,
    isOnlineMode: MutableState<Boolean>,
    phoneInput: MutableState<String>,
    pinInput: MutableState<String>,
    captchaInput: MutableState<String>,
    isLoading: MutableState<Boolean>,
    captchaCode: MutableState<String>
) {
    repository.serverUrl = serverUrlInput.value
    // Online is chosen only when the switch state is true; every other case gives offline.
    repository.currentMode = if (isOnlineMode.value) AppMode.ONLINE else AppMode.OFFLINE

    val response = repository.login(
        phone = phoneInput.value,
        pin = pinInput.value,
        captcha = captchaInput.value
    )

    isLoading.value = false

    val status = response.optString("status")
    // Only an exact "success" status counts; a missing status reads as an empty string and takes
    // the failure path.
    if (status == "success") {
        val msg = response.optString("message", "Login Successful")
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        onLoginSuccess()
    } else {
        val errMsg = response.optString("message", "Credentials Mismatch")
        Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
        
        // Refresh Captcha instantly
        // A fresh captcha plus a cleared answer keep the old entry from being sent again.
        captchaCode.value = repository.getCaptcha()
        captchaInput.value = ""
    }
}
