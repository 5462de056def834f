// Stand-in for Google Sign-In (play-services-auth is not served): the account comes back in the picker's result Intent.
package com.google.android.gms.auth.api.signin

import android.net.Uri

class GoogleSignInAccount(val displayName: String?, val email: String, val photoUrl: Uri?) {
    /** Carries the account's claims (name, email, picture) as query parameters; Firebase Auth reads them back. */
    val idToken: String
        get() = Uri.Builder().scheme("https").authority("accounts.google.com").apply {
            // Unlike Google's, this token is unsigned.
            displayName?.let { appendQueryParameter("name", it) }
            appendQueryParameter("email", email)
            photoUrl?.let { appendQueryParameter("picture", it.toString()) }
        }.build().toString()
}
