/*
 * Lets the user pick one of seven app languages and then applies the choice, with full-screen ads
 * shown along the way. On creation the stored "Language" code ticks the matching checkbox, and
 * listeners then keep at most one box ticked. Tapping the change control shows the interstitial
 * held in mInterstitialAd if one is loaded, and then turns the ticked box into a language code for
 * changeLanguage and restart. Leaving the screen by the back key or the back control goes through
 * the same ad step before finish.
 */
package com.melsaren.xsender.switchphone.offlinedata.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.utilities.SharedPreferenceUtils

class LanguageActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        // getLanguage runs before setListeners, so ticking the saved box here triggers no listener
        // and unticks no other box.
        getLanguage()
        setListeners()
        // The card is stored in the inherited cardViewAd field, and the native ad frame is passed
        // to refreshAd; both calls are made before the interstitial load starts.
        val cardViewAd = findViewById<LinearLayout>(R.id.cardViewAd)
        this.cardViewAd = cardViewAd
        val nativeAd = findViewById<FrameLayout>(R.id.nativeAd)
        refreshAd(nativeAd)
        loadAdmobInters()
    }

    /**
     * Makes seven CheckBoxes act as a single-choice group, since nothing in the views themselves
     * enforces that. Each listener only reacts to a box being ticked.
     */
    private fun setListeners() {
        findViewById<CheckBox>(R.id.english_radio)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                if(isChecked)
                {
                    // Unticking these boxes fires their own listeners with isChecked false, which
                    // do nothing, so the clearing cannot recurse.
                    findViewById<CheckBox>(R.id.urdu_radio).isChecked=false
                    findViewById<CheckBox>(R.id.india_radio).isChecked=false
                    findViewById<CheckBox>(R.id.indonesia_radio).isChecked=false
                    findViewById<CheckBox>(R.id.spain_radio).isChecked=false
                    findViewById<CheckBox>(R.id.russia_radio).isChecked=false
                    findViewById<CheckBox>(R.id.france_radio).isChecked=false
                }
            }
        findViewById<CheckBox>(R.id.urdu_radio)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                if(isChecked)
                {
                    findViewById<CheckBox>(R.id.english_radio).isChecked=false
                    findViewById<CheckBox>(R.id.india_radio).isChecked=false
                    findViewById<CheckBox>(R.id.indonesia_radio).isChecked=false
                    findViewById<CheckBox>(R.id.spain_radio).isChecked=false
                    findViewById<CheckBox>(R.id.russia_radio).isChecked=false
                    findViewById<CheckBox>(R.id.france_radio).isChecked=false
                }
            }
        findViewById<CheckBox>(R.id.india_radio)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                if(isChecked)
                {
                    findViewById<CheckBox>(R.id.english_radio).isChecked=false
                    findViewById<CheckBox>(R.id.urdu_radio).isChecked=false
                    findViewById<CheckBox>(R.id.indonesia_radio).isChecked=false
                    findViewById<CheckBox>(R.id.spain_radio).isChecked=false
                    findViewById<CheckBox>(R.id.russia_radio).isChecked=false
                    findViewById<CheckBox>(R.id.france_radio).isChecked=false
                }
            }
        findViewById<CheckBox>(R.id.russia_radio)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                if(isChecked)
                {
                    findViewById<CheckBox>(R.id.english_radio).isChecked=false
                    findViewById<CheckBox>(R.id.urdu_radio).isChecked=false
                    findViewById<CheckBox>(R.id.india_radio).isChecked=false
                    findViewById<CheckBox>(R.id.indonesia_radio).isChecked=false
                    findViewById<CheckBox>(R.id.spain_radio).isChecked=false
                    findViewById<CheckBox>(R.id.france_radio).isChecked=false
                }
            }
        findViewById<CheckBox>(R.id.spain_radio)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                if(isChecked)
                {
                    findViewById<CheckBox>(R.id.english_radio).isChecked=false
                    findViewById<CheckBox>(R.id.urdu_radio).isChecked=false
                    findViewById<CheckBox>(R.id.india_radio).isChecked=false
                    findViewById<CheckBox>(R.id.indonesia_radio).isChecked=false
                    findViewById<CheckBox>(R.id.russia_radio).isChecked=false
                    findViewById<CheckBox>(R.id.france_radio).isChecked=false
                }
            }
        findViewById<CheckBox>(R.id.france_radio)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                if(isChecked)
                {
                    findViewById<CheckBox>(R.id.english_radio).isChecked=false
                    findViewById<CheckBox>(R.id.india_radio).isChecked=false
                    findViewById<CheckBox>(R.id.indonesia_radio).isChecked=false
                    findViewById<CheckBox>(R.id.spain_radio).isChecked=false
                    findViewById<CheckBox>(R.id.russia_radio).isChecked=false
                    findViewById<CheckBox>(R.id.urdu_radio).isChecked=false
                }
            }
        findViewById<CheckBox>(R.id.indonesia_radio)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                if(isChecked)
                {
                    findViewById<CheckBox>(R.id.english_radio).isChecked=false
                    findViewById<CheckBox>(R.id.india_radio).isChecked=false
                    findViewById<CheckBox>(R.id.urdu_radio).isChecked=false
                    findViewById<CheckBox>(R.id.spain_radio).isChecked=false
                    findViewById<CheckBox>(R.id.russia_radio).isChecked=false
                    findViewById<CheckBox>(R.id.france_radio).isChecked=false
                }
            }
    }

    /**
     * Ticks the box whose code matches the saved "Language" value. A null value or an unlisted
     * code matches no branch and leaves every box unticked.
     */
    private fun getLanguage() {
        when (SharedPreferenceUtils.getStringData(this,"Language")) {
            "en" -> {
                findViewById<CheckBox>(R.id.english_radio).setChecked(true)
            }
            "fr" -> {
                findViewById<CheckBox>(R.id.france_radio).setChecked(true)
            }
            "hi" -> {
                findViewById<CheckBox>(R.id.india_radio).setChecked(true)
            }
            "in" -> {
                findViewById<CheckBox>(R.id.indonesia_radio).setChecked(true)
            }
            "es" -> {
                findViewById<CheckBox>(R.id.spain_radio).setChecked(true)
            }
            "ru" -> {
                findViewById<CheckBox>(R.id.russia_radio).setChecked(true)

            }
            "ur" -> {
                findViewById<CheckBox>(R.id.urdu_radio).setChecked(true)
            }
        }
    }


    fun onBack(view: View) {
        onBackBtn()
    }

    /**
     * If an interstitial is loaded, it is shown and finish waits for the ad to be dismissed or to
     * fail to show. If none is loaded, the screen closes at once.
     */
    private fun onBackBtn()
    {
        if (mInterstitialAd != null){
            mInterstitialAd!!.show(this@LanguageActivity)
            mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d("TAG", "The ad was dismissed.")
                    finish()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d("TAG", "The ad failed to show.")
                    mInterstitialAd = null
                    finish()
                }

                // Clearing the reference once the ad has shown means the same ad object is never
                // shown twice; on the next back or change tap, a null ad takes the direct path.
                override fun onAdShowedFullScreenContent() {
                    mInterstitialAd = null
                    Log.d("TAG", "The ad was shown.")
                }
            }
        } else{
            finish()
        }
    }
    /**
     * super is not called, so the activity closes only through one of the finish calls in
     * onBackBtn.
     */
    override fun onBackPressed() {
       onBackBtn()
    }

    /**
     * Follows the same ad flow as onBackBtn, but the language change takes the place of finish.
     * The selection is read only after the ad closes, so it reflects the boxes at that moment.
     */
    fun onChangeClick(view: View) {
        if (mInterstitialAd != null){
            mInterstitialAd!!.show(this@LanguageActivity)
            mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    Log.d("TAG", "The ad was dismissed.")
                    changeLanguageBtn()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    Log.d("TAG", "The ad failed to show.")
                    mInterstitialAd = null
                    changeLanguageBtn()
                }

                override fun onAdShowedFullScreenContent() {
                    mInterstitialAd = null
                    Log.d("TAG", "The ad was shown.")
                }
            }
        } else{
            changeLanguageBtn()
        }
    }

    /**
     * Starts from "en" and lets each ticked box overwrite the code, so a later check wins if
     * several were ticked. The English box is never read: when no other box is ticked, for example
     * with English or nothing selected, the result stays "en". If only the Russian box is ticked,
     * the code becomes "ru".
     */
    private fun changeLanguageBtn() {
        var languageCode = "en"
        if(findViewById<CheckBox>(R.id.urdu_radio).isChecked)
        {
            languageCode = "ur"
        }
        if(findViewById<CheckBox>(R.id.france_radio).isChecked)
        {
            languageCode = "fr"
        }
        if(findViewById<CheckBox>(R.id.india_radio).isChecked)
        {
            languageCode = "hi"
        }
        if(findViewById<CheckBox>(R.id.indonesia_radio).isChecked)
        {
            languageCode = "in"
        }
        if(findViewById<CheckBox>(R.id.spain_radio).isChecked)
        {
            languageCode = "es"
        }
        if(findViewById<CheckBox>(R.id.russia_radio).isChecked)
        {
            languageCode = "ru"
        }
        // The new code is handed to changeLanguage first, and restart runs only after it.
        changeLanguage(languageCode)
        restart()
    }
}
