/*
 * Hosts a navigation graph and three bottom buttons that switch between the data transfer,
 * WhatsApp share and social downloads screens. The click handlers only call navigate. The activity
 * also listens for destination changes and restyles the buttons there, so the highlight follows
 * navigation from any source and not just from these taps.
 */
package com.melsaren.xsender.switchphone.offlinedata.activities

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import com.melsaren.xsender.switchphone.offlinedata.R

class MainActivity : BaseActivity(), NavController.OnDestinationChangedListener {
    private lateinit var navController : NavController
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // setSoftInputMode replaces the whole mode, so the second call wins and the keyboard state
        // ends up as always hidden, without the adjust-resize flag.
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController
        // Registering after navController is assigned matters because the listener uses the
        // activity's views. The Navigation library also reports the current destination straight
        // away, so the start screen gets styled.
        navController.addOnDestinationChangedListener(this)
    }

    /**
     * Each handler takes a View so it fits the click-callback signature, and navigates by
     * destination id within the graph.
     */
    fun onDataTransferClick(view:View)
    {
        navController.navigate(R.id.dataTransferFragment)
    }

    fun onWhatsappShareClick(view:View)
    {
        navController.navigate(R.id.whatsappShareFragment)
    }

    fun onSocialDownloadsClick(view:View)
    {
        navController.navigate(R.id.socialDownloadsFragment)
    }

    /**
     * Styles the three buttons for the new destination. Destinations not listed in the when leave
     * the previous styling in place.
     */
    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?,
    ) {
        when(destination.id)
        {
            R.id.dataTransferFragment ->
            {

                // Only the data transfer button changes its background; the other two are dimmed
                // by tinting their icon and text grey.
                findViewById<FrameLayout>(R.id.data_transfer_btn).setBackgroundResource(R.drawable.btn_background)
                findViewById<ImageView>(R.id.whatsapp_share_img).setColorFilter(ContextCompat.getColor(this,R.color.grey), android.graphics.PorterDuff.Mode.SRC_IN);
                findViewById<TextView>(R.id.whatsapp_share_text).setTextColor(resources.getColor(R.color.grey))
                findViewById<ImageView>(R.id.social_download_img).setColorFilter(ContextCompat.getColor(this,R.color.grey), android.graphics.PorterDuff.Mode.SRC_IN);
                findViewById<TextView>(R.id.social_download_text).setTextColor(resources.getColor(R.color.grey))
            }
            R.id.socialDownloadsFragment ->
            {
                // The selected button is tinted in its own colour: text_color_blue for social
                // downloads here and gradient_1 for WhatsApp share below. The data transfer frame
                // switches to its unselected background.
                findViewById<FrameLayout>(R.id.data_transfer_btn).setBackgroundResource(R.drawable.btn_background_unselected)
                findViewById<ImageView>(R.id.social_download_img).setColorFilter(ContextCompat.getColor(this,R.color.text_color_blue), android.graphics.PorterDuff.Mode.SRC_IN);
                findViewById<TextView>(R.id.social_download_text).setTextColor(resources.getColor(R.color.text_color_blue))
                findViewById<ImageView>(R.id.whatsapp_share_img).setColorFilter(ContextCompat.getColor(this,R.color.grey), android.graphics.PorterDuff.Mode.SRC_IN);
                findViewById<TextView>(R.id.whatsapp_share_text).setTextColor(resources.getColor(R.color.grey))
            }
            R.id.whatsappShareFragment ->
            {
                findViewById<FrameLayout>(R.id.data_transfer_btn).setBackgroundResource(R.drawable.btn_background_unselected)
                findViewById<ImageView>(R.id.whatsapp_share_img).setColorFilter(ContextCompat.getColor(this,R.color.gradient_1), android.graphics.PorterDuff.Mode.SRC_IN);
                findViewById<TextView>(R.id.whatsapp_share_text).setTextColor(resources.getColor(R.color.gradient_1))
                findViewById<ImageView>(R.id.social_download_img).setColorFilter(ContextCompat.getColor(this,R.color.grey), android.graphics.PorterDuff.Mode.SRC_IN);
                findViewById<TextView>(R.id.social_download_text).setTextColor(resources.getColor(R.color.grey))
            }
        }
    }
}
