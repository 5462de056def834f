/*
 * Shows the signed-in Firebase user's photo, name and email, and lets the user sign out. Sign-out
 * and both back paths simply finish this screen, returning to whatever screen lies beneath it.
 */
package com.melsaren.xsender.switchphone.offlinedata.activities

import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.auth.FirebaseAuth
import com.melsaren.xsender.switchphone.offlinedata.R
import de.hdodenhof.circleimageview.CircleImageView

class ProfileActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile)

        // Requires the inherited firebaseAuth to be set and a user to be signed in before this
        // screen opens; a null in either throws here.
        val currentUser = firebaseAuth!!.currentUser!!

        Glide.with(this)
            .load(currentUser.photoUrl).into(findViewById<CircleImageView>(R.id.profileImage))

        findViewById<MaterialTextView>(R.id.name).text = currentUser.displayName
        findViewById<MaterialTextView>(R.id.email).text = currentUser.email


        findViewById<MaterialButton>(R.id.signOutBtn).setOnClickListener {

            // Signs out through the shared FirebaseAuth instance, then closes without opening
            // another screen.
            FirebaseAuth.getInstance().signOut()
            finish()

        }

    }

    override fun onBackPressed() {
        finish()
    }

    fun onBack(view: View) {
        finish()
    }

}
