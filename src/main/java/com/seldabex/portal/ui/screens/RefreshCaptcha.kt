/*
 * Stores a repository-supplied captcha code in shared state, or a random four-digit number if
 * fetching throws.
 */
package com.seldabex.portal.ui.screens

import androidx.compose.runtime.MutableState
import com.seldabex.portal.data.Repository

internal suspend fun refreshCaptcha(repository: Repository, captchaCode: MutableState<String>) {
    try {
        captchaCode.value = repository.getCaptcha()
    } catch (e: Exception) {
        captchaCode.value = (1000..9999).random().toString()
    }
}
