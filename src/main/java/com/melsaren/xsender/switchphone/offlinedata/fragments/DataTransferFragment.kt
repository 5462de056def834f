/*
 * Hosts the five content tabs and the action buttons, and owns nearbySentList, the selection that
 * the tab adapters add to and remove from. Each tab fragment is created once, lazily, and receives
 * this fragment. showTab adds a tab on its first selection and later only hides or shows it, so
 * each tab keeps its list and its ticks. The send and Wi-Fi share buttons pass a copy of the
 * selection to the next screen, while the other buttons just start their screens.
 */
package com.melsaren.xsender.switchphone.offlinedata.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.google.android.material.tabs.TabLayout
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.activities.LanguageActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.NearbyReceiveActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.QrConnectivityActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.RankingActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.ReceiveActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.SendActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.ShareActivity
import com.melsaren.xsender.switchphone.offlinedata.activities.ShareImageActivity
import com.melsaren.xsender.switchphone.offlinedata.models.FileToSendPath

class DataTransferFragment : BaseFragment() {

    /**
     * Holds entries from several tabs at once; entries leave only through removeItemAfterUnCheck.
     */
    val nearbySentList: ArrayList<FileToSendPath> = ArrayList()

    /**
     * The order must match the tab titles below (0 apps, 1 photos, 2 videos, 3 music, 4 files),
     * because showTab maps a tab position straight to an index here.
     */
    private val tabFragments: List<BaseFragment> by lazy {
        listOf(
            AppsFragment(this), PhotosFragment(this), VideosFragment(this),
            MusicFragment(this), FilesFragment(this)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // tabs restored after a rotation or a process restart are this screen's own, made with it
        childFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                tabFragments.firstOrNull { it.javaClass.name == className } ?: super.instantiate(classLoader, className)
        }
        // The factory is set before super.onCreate because that call restores saved child
        // fragments. Set any later, the restored tabs would be new instances alongside the ones in
        // tabFragments.
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.fragment_data_transfer, container, false)

        val tabLayout = root.findViewById<TabLayout>(R.id.tabLayout)
        for (title in arrayOf(R.string.tab_apps, R.string.photos, R.string.videos, R.string.music, R.string.files)) {
            tabLayout.addTab(tabLayout.newTab().setText(title))
        }
        // The listener is attached after the tabs are added, so the automatic selection of the
        // first tab does not reach showTab; onViewCreated shows it instead.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                showTab(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        root.findViewById<Button>(R.id.send_btn).setOnClickListener {
            startWithSelected(Intent(requireActivity(), SendActivity::class.java))
        }
        root.findViewById<Button>(R.id.share_wifi_btn).setOnClickListener {
            startWithSelected(Intent(requireActivity(), ShareActivity::class.java))
        }
        root.findViewById<Button>(R.id.receive_btn).setOnClickListener {
            startActivity(Intent(requireActivity(), ReceiveActivity::class.java))
        }
        root.findViewById<Button>(R.id.share_image_btn).setOnClickListener {
            startActivity(Intent(requireActivity(), ShareImageActivity::class.java))
        }
        root.findViewById<Button>(R.id.receive_image_btn).setOnClickListener {
            startActivity(Intent(requireActivity(), NearbyReceiveActivity::class.java))
        }
        root.findViewById<Button>(R.id.ranking_btn).setOnClickListener {
            startActivity(Intent(requireActivity(), RankingActivity::class.java))
        }
        root.findViewById<Button>(R.id.language_btn).setOnClickListener {
            startActivity(Intent(requireActivity(), LanguageActivity::class.java))
        }
        root.findViewById<Button>(R.id.qr_btn).setOnClickListener {
            startActivity(Intent(requireActivity(), QrConnectivityActivity::class.java))
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showTab(root.findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition)
    }

    private fun showTab(position: Int) {
        val transaction = childFragmentManager.beginTransaction()
        tabFragments.forEachIndexed { index, fragment ->
            if (index == position) {
                // A tab not yet added goes into tab_container; a tab already added, such as a
                // restored one, is only shown.
                if (fragment.isAdded) transaction.show(fragment)
                else transaction.add(R.id.tab_container, fragment)
            } else if (fragment.isAdded) {
                transaction.hide(fragment)
            }
        }
        // commitNow applies the change before returning, so exactly one tab is visible when
        // showTab ends.
        transaction.commitNow()
    }

    private fun startWithSelected(intent: Intent) {
        // With nothing ticked, a toast appears and no screen starts.
        if (nearbySentList.isEmpty()) {
            showToast(getString(R.string.nothing_selected))
            return
        }
        // Sends a copy, so later ticks on this screen do not change the list the next screen
        // received.
        intent.putExtra("nearbyList", ArrayList(nearbySentList))
        startActivity(intent)
    }

    fun removeItemAfterUnCheck(path: String) {
        // Removes every entry with the path, duplicates included; an unknown path changes nothing.
        nearbySentList.removeAll { it.path == path }
    }
}
