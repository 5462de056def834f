// Stand-in for Google Sign-In (play-services-auth is not served): the account comes back in the picker's result Intent.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    /** Action of the sign-in Intent, answered by the host's account picker. */
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN"

    /** Extras of the picker's result Intent holding the chosen account; no EXTRA_EMAIL means no account. */
    const val EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.DISPLAY_NAME"
    const val EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EMAIL"
    const val EXTRA_PHOTO_URL = "com.google.android.gms.auth.api.signin.PHOTO_URL"

    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL)
        if (data == null || email == null) return Tasks.forException(ApiException(Status(CommonStatusCodes.CANCELED)))
        val photoUrl = data.getStringExtra(EXTRA_PHOTO_URL)?.let { Uri.parse(it) }
        return Tasks.forResult(GoogleSignInAccount(data.getStringExtra(EXTRA_DISPLAY_NAME), email, photoUrl))
    }
}
