/*
 * Shows the privacy policy. Accepting saves "isTerms" as true and moves on to the splash screen,
 * while back closes every activity in the task without saving it.
 */
package com.melsaren.xsender.switchphone.offlinedata.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.utilities.SharedPreferenceUtils

class PrivacyPolicy : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)
    }

    fun acceptBtn(view : View) {
        SharedPreferenceUtils.saveData(applicationContext,"isTerms",true)
        startActivity(Intent(applicationContext,SplashActivity::class.java))
        finish()
    }

    override fun onBackPressed() {
        finishAffinity()
    }
}
