// Stand-in for Firebase Auth (firebase-auth is not served): signs in the Google account its id token names.
package com.google.firebase.auth

import android.net.Uri

class FirebaseUser(val displayName: String?, val email: String?, val photoUrl: Uri?)
