/*
 * Displays the QR connectivity layout with no logic of its own. The layout's back handler just
 * finishes the screen.
 */
package com.melsaren.xsender.switchphone.offlinedata.activities

import android.os.Bundle
import android.view.View
import com.melsaren.xsender.switchphone.offlinedata.R

class QrConnectivityActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qr_connectivity)

    }

    fun onBack(view : View) {
        finish()
    }

}
