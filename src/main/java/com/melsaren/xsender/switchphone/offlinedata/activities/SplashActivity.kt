/*
 * Routes app start: applies any saved "Language" first, then opens MainActivity once "isTerms" is
 * stored true, else PrivacyPolicy, and finishes itself so Back never returns here.
 */
package com.melsaren.xsender.switchphone.offlinedata.activities

import android.content.Intent
import android.os.Bundle
import com.melsaren.xsender.switchphone.offlinedata.utilities.SharedPreferenceUtils

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SharedPreferenceUtils.getStringData(this, "Language")?.let { changeLanguage(it) }
        if (SharedPreferenceUtils.getBooleanData(this, "isTerms")) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, PrivacyPolicy::class.java))
        }
        finish()
    }
}
