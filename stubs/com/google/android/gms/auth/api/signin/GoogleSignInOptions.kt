// Stand-in for Google Sign-In (play-services-auth is not served): the account comes back in the picker's result Intent.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions {
    class Builder(options: GoogleSignInOptions) {
        fun requestIdToken(serverClientId: String) = this
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
