/*
 * Shows the device's photos in a searchable, selectable grid. onCreateView inflates the layout,
 * wires the search view and the select-all checkbox, and then starts a background load. When the
 * load finishes, the adapter is built, attached to the grid, and the empty state is set. The
 * search and checkbox callbacks reach the adapter through safe calls, so they do nothing until
 * loading has finished. The root view and mediaModelList are shared by every step.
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
import com.melsaren.xsender.switchphone.offlinedata.adapters.PhotosVideoAdapter
import com.melsaren.xsender.switchphone.offlinedata.utilities.AllDataUtils

import switchphone.melsaren.datatransfer.clonephoneapp.utilities.CoroutinesAsyncTask

class PhotosFragment(private val dataTransferFragment: DataTransferFragment) : BaseFragment() {
    /**
     * Stays null until onPostExecute builds it, so every use goes through a safe call.
     */
    private var adapter: PhotosVideoAdapter? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Must be assigned first, because initSearchView and loadAllPhotos both look up their
        // views through root.
        root = inflater.inflate(R.layout.fragment_apps, container, false)

        initSearchView(root.findViewById(R.id.searchView))

        // Tapping the icon forwards a click to the search view rather than opening anything
        // itself.
        root.findViewById<ImageView>(R.id.searchBtn).setOnClickListener { root.findViewById<SearchView>(R.id.searchView).performClick() }

        loadAllPhotos()

        // Checking the box selects every item and unchecking clears the selection. Before the
        // adapter exists, both branches do nothing.
        root.findViewById<CheckBox>(R.id.radioButton)
            .setOnCheckedChangeListener { buttonView, isChecked -> if (isChecked) adapter?.selectAll() else adapter?.clearSelected() }
        return root
    }

//    --------------initialize search view -------------------------------

    private fun initSearchView(searchView: SearchView?) {
        // A null searchView (thrown by !!) or any other failure is caught and printed. Search then
        // stays unwired while the rest of the screen still loads.
        try {
            val searchManager = requireActivity().getSystemService(Context.SEARCH_SERVICE) as SearchManager
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().componentName))
            searchView.isSubmitButtonEnabled = true
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    // The filter runs both on submit and on every keystroke. Returning false
                    // leaves the SearchView's default handling in place.
                    adapter?.filter?.filter(query)
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    adapter?.filter?.filter(newText)
                    return false
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Loads the photo list in the background, then shows it in a 3-column grid
    private fun loadAllPhotos() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun onPreExecute() {
                root.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }

            override fun doInBackground(vararg params: Any?): Any? {
                // Runs off the main thread and replaces the shared list that onPostExecute and
                // checkEmptyView read afterwards.
                mediaModelList = AllDataUtils().fetchPhotoList(requireActivity())
                return null
            }

            override fun onPostExecute(result: Any?) {
                // The fragment may have been detached while loading. In that case requireActivity
                // and the view updates below would fail, so it stops here.
                if (!isAdded) return
                // The adapter receives this fragment and dataTransferFragment, and null is passed
                // for the fourth argument.
                adapter = PhotosVideoAdapter(requireActivity(), mediaModelList, this@PhotosFragment, null, dataTransferFragment)
                root.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(requireContext(), 3)
                root.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
                root.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                // This has to run after the list is assigned, because it decides visibility from
                // the loaded size.
                checkEmptyView()
                root.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }.execute(null, null, null)
    }

    private fun checkEmptyView() {
        // An empty list hides the grid, checkbox, card and label and shows emptyText. A non-empty
        // list does the exact reverse.
        if (mediaModelList.isEmpty()) {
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
