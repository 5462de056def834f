// Stand-in for Google Sign-In (play-services-auth is not served): the account comes back in the picker's result Intent.
package com.google.android.gms.auth.api.signin

import android.content.Intent

class GoogleSignInClient {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)
}
