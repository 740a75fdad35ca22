/*
 * Submits the registration form in one repository.signup call, with every field and each attached
 * document as Base64 text plus its file name. The loading flag is cleared once the reply arrives.
 * A "success" status stores the reply's student object and moves the form to step 3; anything else
 * shows the server's message, or a default, as a long toast.
 */
package com.seldabex.portal.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.seldabex.portal.data.Repository
import org.json.JSONObject

internal suspend fun submitSignUp(
    repository: Repository,
    context: Context,
    signUpFullName: MutableState<String>,
    signUpFatherName: MutableState<String>,
    signUpFatherCnic: MutableState<String>,
    signUpDob: MutableState<String>,
    signUpAddress: MutableState<String>,
    signUpUsername: MutableState<String>,
    signUpPhone: MutableState<String>,
    signUpPin: MutableState<String>,
    signUpClassName: MutableState<String>,
    signUpSection: MutableState<String>,
    bFormBase64: MutableState<String>,
    bFormName: MutableState<String>,
    fatherCnicBase64: MutableState<String>,
    fatherCnicName: MutableState<String>,
    leavingCertBase64: MutableState<String?>,
    leavingCertName: MutableState<String?>,
    profilePicBase64: MutableState<String?>,
    profilePicName: MutableState<String?>,
    isSignUpLoading: MutableState<Boolean>,
    registeredStudentDetails: MutableState<JSONObject?>,
    signUpStep: MutableState<Int>
) {
    // The leaving certificate and profile picture may be passed as null because their states are
    // nullable; the other documents are always non-null strings.
    val response = repository.signup(
        fullName = signUpFullName.value,
        fatherName = signUpFatherName.value,
        fatherCnic = signUpFatherCnic.value,
        dob = signUpDob.value,
        address = signUpAddress.value,
        username = signUpUsername.value,
        phone = signUpPhone.value,
        pin = signUpPin.value,
        className = signUpClassName.value,
        section = signUpSection.value,
        bFormBase64 = bFormBase64.value,
        bFormName = bFormName.value,
        fatherCnicBase64 = fatherCnicBase64.value,
        fatherCnicName = fatherCnicName.value,
        leavingCertBase64 = leavingCertBase64.value,
        leavingCertName = leavingCertName.value,
        profilePicBase64 = profilePicBase64.value,
        profilePicName = profilePicName.value
    )
    
    isSignUpLoading.value = false
    
    val status = response.optString("status")
    if (status == "success") {
        // optJSONObject gives null when the reply has no student object, so the details state can
        // be null even after success.
        registeredStudentDetails.value = response.optJSONObject("student")
        // Step 3 is set only here; on failure the step stays as it was.
        signUpStep.value = 3
    } else {
        val msg = response.optString("message", "Failed to register account!")
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
