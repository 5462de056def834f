/*
 * Runs a two-tab screen, music and images, in which both tabs open the same child destination and
 * differ only in the boolean flags they pass. onCreateView inflates the layout, takes the
 * controller of the nested nav host, registers this fragment as its destination listener and then
 * opens the music tab, so a tab is styled on first show. Each tab click navigates with its flags,
 * and onDestinationChanged reads those flags back from the arguments to restyle both tabs. System
 * back goes to dataTransferFragment through the controller that hosts this fragment, not through
 * the inner one.
 */
package com.melsaren.xsender.switchphone.offlinedata.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.card.MaterialCardView
import com.melsaren.xsender.switchphone.offlinedata.R

class WhatsappShareFragment:BaseFragment(), NavController.OnDestinationChangedListener{
    /**
     * Controller of the nested host, assigned in onCreateView; both tab handlers and the initial
     * navigation depend on it being set first.
     */
    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enabled from the start and registered with this fragment as lifecycle owner, so it only
        // intercepts back while the fragment is started and is removed when it is destroyed.
        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                findNavController().navigate(R.id.dataTransferFragment)
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Stored in the base class field because the destination listener later looks up tab views
        // through it.
        root = inflater.inflate(R.layout.fragment_whatsapp_share, container, false)

        // The cast throws if the view with this id is not a NavHostFragment.
        val navHostFragment =
            childFragmentManager.findFragmentById(R.id.whats_nav_host_fragment) as NavHostFragment
        navController = navHostFragment.navController
        // Registered before the first navigation, so opening the music tab on the next step
        // already runs the styling in onDestinationChanged.
        navController.addOnDestinationChangedListener(this)

        onMusicTabClick()

        root.findViewById<MaterialCardView>(R.id.music_tab).setOnClickListener {
            onMusicTabClick()
        }
        root.findViewById<MaterialCardView>(R.id.images_tab).setOnClickListener {
            onImagesTabClick()
        }
        return root
    }

    private fun onMusicTabClick() {
        // These keys must match the ones onDestinationChanged reads; the two flags are always
        // opposite here.
        val args = bundleOf("isMusic" to true, "isImage" to false)
        navController.navigate(R.id.whatsImageFragment, args)
    }

    private fun onImagesTabClick() {
        val args = bundleOf("isMusic" to false, "isImage" to true)
        navController.navigate(R.id.whatsImageFragment, args)
    }


    /**
     * Called by the nested controller after navigation; it recolours both tabs so that exactly one
     * shows its indicator and blue text.
     */
    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {
        // Other destinations leave the tab styling unchanged.
        if(destination.id == R.id.whatsImageFragment) {
            // getBoolean gives false when a key is missing, so an argument bundle without either
            // key falls through to the last branch.
            val isMusic = arguments?.getBoolean("isMusic")
            val isImage = arguments?.getBoolean("isImage")
            if(isMusic!!) {
                root.findViewById<ImageView>(R.id.music_indicator).visibility = View.VISIBLE
                root.findViewById<TextView>(R.id.music_text).setTextColor(resources.getColor(R.color.text_color_blue))
                root.findViewById<MaterialCardView>(R.id.music_tab).setBackgroundColor(resources.getColor(R.color.text_color_white))

                root.findViewById<ImageView>(R.id.images_indicator).visibility = View.GONE
                root.findViewById<TextView>(R.id.images_text).setTextColor(resources.getColor(R.color.grey))
                root.findViewById<MaterialCardView>(R.id.images_tab).setBackgroundColor(resources.getColor(R.color.card_color))
            } else if (isImage!!) {
                root.findViewById<ImageView>(R.id.images_indicator).visibility = View.VISIBLE
                root.findViewById<TextView>(R.id.images_text).setTextColor(resources.getColor(R.color.text_color_blue))
                root.findViewById<MaterialCardView>(R.id.images_tab).setBackgroundColor(resources.getColor(R.color.text_color_white))

                root.findViewById<ImageView>(R.id.music_indicator).visibility = View.GONE
                root.findViewById<TextView>(R.id.music_text).setTextColor(resources.getColor(R.color.grey))
                root.findViewById<MaterialCardView>(R.id.music_tab).setBackgroundColor(resources.getColor(R.color.card_color))
            } else {
                root.findViewById<ImageView>(R.id.music_indicator).visibility = View.VISIBLE
                root.findViewById<TextView>(R.id.music_text).setTextColor(resources.getColor(R.color.text_color_blue))
                root.findViewById<MaterialCardView>(R.id.music_tab).setBackgroundColor(resources.getColor(R.color.text_color_white))

                root.findViewById<ImageView>(R.id.images_indicator).visibility = View.GONE
                root.findViewById<TextView>(R.id.images_text).setTextColor(resources.getColor(R.color.grey))
                root.findViewById<MaterialCardView>(R.id.images_tab).setBackgroundColor(resources.getColor(R.color.card_color))
            }
        }
    }
}
