// Stand-in for Firebase Auth (firebase-auth is not served): signs in the Google account its id token names.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {

    /**
     * Not persisted: a new process starts signed out, unlike Firebase Auth, which restores the
     * last user.
     */
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = credential.idToken?.let { Uri.parse(it) }
        val email = token?.getQueryParameter("email")
        if (token == null || email == null) return Tasks.forException(IllegalArgumentException("Invalid id token"))
        currentUser = FirebaseUser(token.getQueryParameter("name"), email, token.getQueryParameter("picture")?.let { Uri.parse(it) })
        return Tasks.forResult(AuthResult())
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
