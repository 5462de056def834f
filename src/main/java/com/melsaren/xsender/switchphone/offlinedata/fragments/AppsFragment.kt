/*
 * Shows the installed apps in a three-column grid that the user can search and select.
 * onCreateView inflates the layout, connects the search view and the select-all checkbox to the
 * adapter, and then calls loadAllApps. loadAllApps fetches the list on a background task and
 * creates the adapter only when that task finishes. Until then adapter is null, so earlier search
 * queries and checkbox toggles do nothing. checkEmptyView then shows either the grid controls or
 * an empty message, depending on appsList.
 */
package com.melsaren.xsender.switchphone.offlinedata.fragments

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textview.MaterialTextView
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.adapters.AppsAdapter
import com.melsaren.xsender.switchphone.offlinedata.models.AllApps
import com.melsaren.xsender.switchphone.offlinedata.utilities.AllDataUtils

import switchphone.melsaren.datatransfer.clonephoneapp.utilities.CoroutinesAsyncTask

/**
 * dataTransferFragment is kept only so it can be passed to the AppsAdapter created in loadAllApps.
 */
class AppsFragment(private val dataTransferFragment: DataTransferFragment) : BaseFragment() {
    private var adapter: AppsAdapter? = null
    /**
     * doInBackground replaces this list on the background thread, and onPostExecute later hands it
     * to the adapter and sorts it in place.
     */
    private var appsList: ArrayList<AllApps> = ArrayList<AllApps>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_apps, container, false)

        initSearchView(root.findViewById(R.id.searchView))

        // Tapping the search icon forwards a click to the search view.
        root.findViewById<ImageView>(R.id.searchBtn)
            .setOnClickListener { root.findViewById<SearchView>(R.id.searchView).performClick() }

        loadAllApps()

        // Checking the box selects every item through the adapter and unchecking clears the
        // selection; both do nothing while adapter is still null.
        root.findViewById<CheckBox>(R.id.radioButton)
            .setOnCheckedChangeListener { button, isChecked ->
                if (isChecked) adapter?.selectAll() else adapter?.clearSelected()
            }

        return root
    }

    private fun initSearchView(searchView: SearchView?) {
        // Any exception here, such as a null searchView or SearchManager hitting a !! assertion,
        // is only printed, and the search view is then left without a query listener.
        try {
            val searchManager =
                requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager?
            searchView!!.setSearchableInfo(searchManager!!.getSearchableInfo(requireActivity().componentName))
            searchView.isSubmitButtonEnabled = true
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    adapter?.getFilter()?.filter(query)
                    // Returning false lets the search view also carry out its default submit
                    // handling.
                    return false
                }

                // The filter runs on every text change, so the grid narrows as the user types.
                override fun onQueryTextChange(newText: String): Boolean {
                    adapter?.getFilter()?.filter(newText)
                    return false
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun loadAllApps() {
        object :
            CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun onPreExecute() {
                root.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }

            override fun doInBackground(vararg params: Any?): Any? {
                appsList = AllDataUtils().fetchAppsList(requireActivity())
                return null
            }

            override fun onPostExecute(result: Any?) {
                // The fragment may have been detached while the fetch was running; stopping here
                // keeps requireActivity and requireContext from throwing.
                if (!isAdded) return
                adapter = AppsAdapter(requireActivity(), appsList, this@AppsFragment, dataTransferFragment)
                root.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                    GridLayoutManager(requireContext(), 3)
                root.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator =
                    DefaultItemAnimator()
                root.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

                // The sort runs after the adapter is attached and uses plain String.compareTo,
                // which is case-sensitive, so "Zoom" sorts before "alarm".
                appsList.sortWith { data1: AllApps, data2: AllApps ->
                    data1.name.compareTo(
                        data2.name
                    )
                }

                // Runs after loading so that the visibility reflects the fetched list.
                checkEmptyView()
                root.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

            }
        }
            .execute(null, null, null)
    }

    /**
     * An empty appsList hides the grid, the checkbox, cardView2 and textView24 and shows only
     * emptyText; a non-empty list reverses all five.
     */
    private fun checkEmptyView() {
        if (appsList.isEmpty()) {
            root.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            root.findViewById<CheckBox>(R.id.radioButton).visibility = View.GONE
            root.findViewById<CardView>(R.id.cardView2).visibility = View.GONE
            root.findViewById<TextView>(R.id.textView24).visibility = View.GONE
            root.findViewById<MaterialTextView>(R.id.emptyText).visibility = View.VISIBLE
        } else {
            root.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            root.findViewById<CheckBox>(R.id.radioButton).visibility = View.VISIBLE
            root.findViewById<CardView>(R.id.cardView2).visibility = View.VISIBLE
            root.findViewById<TextView>(R.id.textView24).visibility = View.VISIBLE
            root.findViewById<MaterialTextView>(R.id.emptyText).visibility = View.GONE
        }
    }

}
