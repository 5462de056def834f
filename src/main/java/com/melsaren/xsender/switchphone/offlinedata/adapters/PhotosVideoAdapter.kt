/*
 * Shows photos or videos as checkable thumbnails and keeps the selection in step with the send
 * queue held by the given DataTransferFragment. Checking a box marks the model as selected and
 * appends a FileToSendPath to nearbySentList. Unchecking asks the fragment to remove that path.
 * selectAll and clearSelected do the same for every row on a background task behind a loading
 * dialog, then rebind all rows. The filter rewrites the shown list in place by name match from a
 * snapshot, and shows or hides the empty-search text on whichever of the photos or videos fragment
 * was passed.
 */
package com.melsaren.xsender.switchphone.offlinedata.adapters

import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.textview.MaterialTextView
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.activities.BaseActivity
import com.melsaren.xsender.switchphone.offlinedata.fragments.DataTransferFragment
import com.melsaren.xsender.switchphone.offlinedata.fragments.PhotosFragment
import com.melsaren.xsender.switchphone.offlinedata.fragments.VideosFragment
import com.melsaren.xsender.switchphone.offlinedata.models.AllOtherDataModel
import com.melsaren.xsender.switchphone.offlinedata.models.FileToSendPath
import java.io.File
import java.util.Locale
import switchphone.melsaren.datatransfer.clonephoneapp.utilities.CoroutinesAsyncTask

class PhotosVideoAdapter(
    private val context: Activity,
    private val transfersList: ArrayList<AllOtherDataModel>,
    private val photosFragment: PhotosFragment?,
    private val videosFragment: VideosFragment?,
    private val dataTransferFragment: DataTransferFragment
) : RecyclerView.Adapter<PhotosVideoAdapter.MyHolder>(), Filterable {
    /**
     * This is a shallow copy taken at construction, and the filter always searches it because
     * publishResults overwrites transfersList in place. The models are shared, so isSelectedFile
     * survives filtering, but items added to transfersList after construction are not in this
     * copy.
     */
    private var transfersListFilter: ArrayList<AllOtherDataModel> = ArrayList(transfersList)

    /**
     * This is set true when selectAll finishes and false when clearSelected finishes, and
     * onBindViewHolder reads it when re-checking rows.
     */
    private var isSelectAll = false
    class MyHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.photos_item_layout, parent, false)
        return MyHolder(view)
    }

    /**
     * This counts the current, possibly filtered, contents of transfersList, the same list that
     * onBindViewHolder indexes.
     */
    override fun getItemCount(): Int = transfersList.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        // This holder is marked not recyclable, so RecyclerView will not reuse this row's view for
        // another position.
        holder.setIsRecyclable(false)

        val model = transfersList[position]

        Glide.with(context).load(model.path)
            .into(holder.itemView.findViewById<ImageView>(R.id.photo_img))

        // The checked state comes from the model, so a selection survives rebinding and filtering.
        holder.itemView.findViewById<CheckBox>(R.id.photo_selected).isChecked =
            model.isSelectedFile

        // Any listeners left on the checkbox are dropped before the new one is attached below.
        holder.itemView.findViewById<CheckBox>(R.id.photo_selected).setOnClickListener(null)
        holder.itemView.findViewById<CheckBox>(R.id.photo_selected)
            .setOnCheckedChangeListener(null)

        // The listener fires on user taps and also on any programmatic isChecked change made while
        // it is attached.
        holder.itemView.findViewById<CheckBox>(R.id.photo_selected)
            .setOnCheckedChangeListener { _, isChecked ->

            if (isChecked) {
                model.isSelectedFile = isChecked
                holder.itemView.findViewById<CheckBox>(R.id.photo_selected).isChecked =
                    isChecked

                // The type is compared with the localized photos string, and any other type is
                // queued as a video. The photo branch also copies the name, while the video branch
                // sets only path, type and icon.
                if (model.type == context.getString(R.string.photos)) {
                    val itemToSend = FileToSendPath()
                    itemToSend.path = model.path
                    itemToSend.name = model.name
                    itemToSend.type = "Photo"
                    itemToSend.icon = R.drawable.ic_baseline_image_24
                    // Each check appends a new entry, and this add does not look for an existing
                    // entry with the same path.
                    dataTransferFragment.nearbySentList.add(itemToSend)

                } else {
                    val itemToSend = FileToSendPath()
                    itemToSend.path = model.path
                    itemToSend.type = "Video"
                    itemToSend.icon = R.drawable.ic_baseline_image_24
                    dataTransferFragment.nearbySentList.add(itemToSend)
                }
            } else {
                model.isSelectedFile = isChecked
                holder.itemView.findViewById<CheckBox>(R.id.photo_selected).isChecked =
                    isChecked

                if (model.type == context.getString(R.string.photos)) {
                    // Both types are removed the same way, by path, through the fragment.
                    dataTransferFragment.removeItemAfterUnCheck(model.path)
                } else {
                    dataTransferFragment.removeItemAfterUnCheck(model.path)
                }
            }
        }
        if (isSelectAll && model.isSelectedFile){
            holder.itemView.findViewById<CheckBox>(R.id.photo_selected).isChecked =
                isSelectAll
        }

        // Tapping the thumbnail opens the file through the host activity, which must be a
        // BaseActivity for the cast to succeed.
        holder.itemView.findViewById<ImageView>(R.id.photo_img).setOnClickListener {
            (context as BaseActivity).openFile(File(model.path))
        }
    }

    override fun onViewRecycled(holder: MyHolder) {
        // This detaches the checkbox listener so that a view leaving the list no longer writes to
        // its model or the send queue.
        holder.itemView.findViewById<CheckBox>(R.id.photo_selected).setOnCheckedChangeListener(null)
        super.onViewRecycled(holder)
    }

    override fun getFilter(): Filter {

        return object : Filter() {
            /**
             * This runs on the Filter worker thread, only reads the snapshot and builds a new
             * list. For example, the query " Cat " becomes "cat" and matches a name like
             * "Holiday_CAT.jpg". An empty query returns the whole snapshot. A query of only spaces
             * is not empty, trims to "" and so matches every name.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val filteredList: ArrayList<AllOtherDataModel> = ArrayList()
                if (charSequence.isEmpty()) {
                    filteredList.addAll(transfersListFilter)
                } else {
                    val filterPatternString =
                        charSequence.toString().lowercase(Locale.getDefault()).trim()
                    for (item in transfersListFilter) {
                        if (item.name.lowercase(Locale.getDefault()).contains(filterPatternString)) {
                            filteredList.add(item)
                        } else {
                            Log.d("TAG", "performFiltering: no result")
                        }
                    }
                }
                val filterResults = FilterResults()
                filterResults.values = filteredList
                return filterResults
            }

            /**
             * This runs on the main thread. It swaps the results into transfersList, then updates
             * the empty-search text on the photos fragment if there is one, otherwise on the
             * videos fragment.
             */
            override fun publishResults(
                charSequence: CharSequence,
                filterResults: FilterResults
            ) {
                // Clearing and refilling the same list object keeps getItemCount and
                // onBindViewHolder pointed at it, and nothing is lost because the snapshot is a
                // separate list.
                transfersList.clear()
                transfersList.addAll(filterResults.values as ArrayList<AllOtherDataModel>)
                if (photosFragment != null) {
                    if (transfersList.isEmpty()) {
                        photosFragment.root.findViewById<MaterialTextView>(R.id.emptyText).visibility =
                            View.VISIBLE
                        photosFragment.root.findViewById<MaterialTextView>(R.id.emptyText).text =
                            context.getString(R.string.no_search_result_s_found)
                    } else {
                        photosFragment.root.findViewById<MaterialTextView>(R.id.emptyText).visibility =
                            View.GONE
                    }
                } else if (videosFragment != null) {
                    if (transfersList.isEmpty()) {
                        videosFragment.root.findViewById<MaterialTextView>(R.id.emptyText).visibility =
                            View.VISIBLE
                        videosFragment.root.findViewById<MaterialTextView>(R.id.emptyText).text =
                            context.getString(R.string.no_search_result_s_found)
                    } else {
                        videosFragment.root.findViewById<MaterialTextView>(R.id.emptyText).visibility =
                            View.GONE
                    }
                }
                // The whole dataset is rebound because any number of rows may have changed.
                notifyDataSetChanged()
            }

        }
    }

    /**
     * This queues every unselected item in transfersList, meaning only the rows the current filter
     * shows, and marks each as selected. Afterwards isSelectAll is set and all rows are rebound so
     * their boxes reflect the new flags.
     */
    fun selectAll() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun doInBackground(vararg params: Any?): Any? {
                transfersList.forEach {
                    // Items that are already selected are skipped so they are not queued a second
                    // time.
                    if (it.isSelectedFile) return@forEach
                    if (it.type == context.getString(R.string.photos)) {
                        val itemToSend = FileToSendPath()
                        itemToSend.path = it.path
                        itemToSend.name = it.name
                        itemToSend.type = "Photo"
                        dataTransferFragment.nearbySentList.add(itemToSend)
                    } else {
                        val itemToSend = FileToSendPath()
                        itemToSend.path = it.path
                        itemToSend.type = "Video"
                        dataTransferFragment.nearbySentList.add(itemToSend)
                    }
                    it.isSelectedFile = true

                }
                return null
            }

            override fun onPreExecute() {
                (context as BaseActivity).showDialog(context.getString(R.string.loading))
            }

            override fun onPostExecute(result: Any?) {
                isSelectAll = true
                notifyDataSetChanged()
                (context as BaseActivity).hideDialog()
            }

        }.execute(null, null, null)
    }

    /**
     * This asks the fragment to remove each shown item by path and clears its flag, whether or not
     * it was selected. Rows hidden by the current filter are left untouched.
     */
    fun clearSelected() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun doInBackground(vararg params: Any?): Any? {

                transfersList.forEach {
                    if (it.type == context.getString(R.string.photos)) {
                        dataTransferFragment.removeItemAfterUnCheck(it.path)
                        it.isSelectedFile = false
                    } else {
                        dataTransferFragment.removeItemAfterUnCheck(it.path)
                        it.isSelectedFile = false
                    }
                }
                return null
            }

            override fun onPreExecute() {
                (context as BaseActivity).showDialog(context.getString(R.string.loading))
            }

            override fun onPostExecute(result: Any?) {
                isSelectAll = false

                notifyDataSetChanged()
                (context as BaseActivity).hideDialog()
            }

        }.execute(null, null, null)
    }
}
