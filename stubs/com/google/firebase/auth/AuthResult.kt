// Stand-in for Firebase Auth (firebase-auth is not served): signs in the Google account its id token names.
package com.google.firebase.auth

/**
 * No getUser here, unlike Firebase's AuthResult.
 */
class AuthResult
