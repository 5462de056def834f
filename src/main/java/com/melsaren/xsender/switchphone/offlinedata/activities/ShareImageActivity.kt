/*
 * Shows the share-image layout and opens FilterActivity when onFilterClick is called.
 */
package com.melsaren.xsender.switchphone.offlinedata.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.melsaren.xsender.switchphone.offlinedata.R

class ShareImageActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_image)
    }

    fun onFilterClick(view: View) {
        // Starts FilterActivity on top, leaving this activity on the back stack.
        startActivity(Intent(this@ShareImageActivity, FilterActivity::class.java))
    }
}
