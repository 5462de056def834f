/*
 * Shows installed apps as checkbox rows and mirrors each check into
 * DataTransferFragment.nearbySentList: checking adds a FileToSendPath built from the app,
 * unchecking removes it by appPath. appsList is the shown list, and the filter rewrites it in
 * place, while appsListFilter keeps a full copy to search. selectAll and clearSelected act only on
 * the rows currently shown, working on a background thread behind a loading dialog and redrawing
 * afterwards. The activity must be a BaseActivity, since the dialogs and app launching cast it.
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
import com.google.android.material.textview.MaterialTextView
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.activities.BaseActivity
import com.melsaren.xsender.switchphone.offlinedata.fragments.AppsFragment
import com.melsaren.xsender.switchphone.offlinedata.fragments.DataTransferFragment
import com.melsaren.xsender.switchphone.offlinedata.models.AllApps
import com.melsaren.xsender.switchphone.offlinedata.models.FileToSendPath
import java.util.Locale
import switchphone.melsaren.datatransfer.clonephoneapp.utilities.CoroutinesAsyncTask

class AppsAdapter(
    private val activity: Activity,
    private val appsList: ArrayList<AllApps>,
    private val appsFragment: AppsFragment,
    private val dataTransferFragment: DataTransferFragment
) : RecyclerView.Adapter<AppsAdapter.MyHolder>(), Filterable {
    /**
     * Lazy, so the copy is taken on the first filter run, before publishResults first clears
     * appsList; every later search runs over this full copy, so an empty query brings back all
     * apps.
     */
    private val appsListFilter: ArrayList<AllApps> by lazy { ArrayList(appsList) }

    class MyHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.apps_item_layout, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int = appsList.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        // Rows are never recycled, so a view is not reused for another app with a stale icon or
        // checkbox state.
        holder.setIsRecyclable(false)

        val model = appsList[position]

        // getApplicationIcon throws if the package is no longer installed; the error is only
        // printed, and the row keeps its layout icon.
        try {
            holder.itemView.findViewById<ImageView>(R.id.app_icon)
                .setImageDrawable(activity.packageManager.getApplicationIcon(model.packageName))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        holder.itemView.findViewById<MaterialTextView>(R.id.app_name).text = model.name

        // Detaching the old listener first stops the isChecked assignment from firing it and
        // adding or removing this app from nearbySentList during binding.
        holder.itemView.findViewById<CheckBox>(R.id.app_selected).setOnCheckedChangeListener(null)
        holder.itemView.findViewById<CheckBox>(R.id.app_selected).isChecked = model.isSelectedFile

        holder.itemView.findViewById<CheckBox>(R.id.app_selected)
            .setOnCheckedChangeListener { _, isChecked ->
                model.isSelectedFile = isChecked
                if (isChecked) {
                    dataTransferFragment.nearbySentList.add(toSendPath(model))
                } else {
                    dataTransferFragment.removeItemAfterUnCheck(model.appPath)
                }
            }

        holder.itemView.findViewById<ImageView>(R.id.app_icon).setOnClickListener {
            (activity as BaseActivity).openApp(model.packageName)
        }
    }

    /**
     * appPath becomes the entry's path, which is also the key unchecking removes by; progress
     * stays at FileToSendPath's 0.
     */
    private fun toSendPath(model: AllApps): FileToSendPath {
        val itemToSend = FileToSendPath()
        itemToSend.path = model.appPath
        itemToSend.name = model.name
        itemToSend.type = "App"
        itemToSend.icon = R.drawable.ic_baseline_insert_drive_file_24
        return itemToSend
    }

    /**
     * Clears the listener so a view handed back to the pool cannot report checks to the app it
     * last showed.
     */
    override fun onViewRecycled(holder: MyHolder) {
        holder.itemView.findViewById<CheckBox>(R.id.app_selected).setOnCheckedChangeListener(null)
        super.onViewRecycled(holder)
    }

    override fun getFilter(): Filter {

        return object : Filter() {
            /**
             * Filter calls this on a worker thread. The query is lowercased, trimmed and matched
             * as a substring of the lowercased name: " Cam" becomes "cam" and keeps "Camera" and
             * "My Camera". A blank query such as "  " trims to "" and keeps every app, as a null
             * or empty one does.
             */
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val filteredList: ArrayList<AllApps> = ArrayList()
                if (charSequence.isNullOrEmpty()) {
                    filteredList.addAll(appsListFilter)
                } else {
                    val filterPatternString =
                        charSequence.toString().lowercase(Locale.getDefault()).trim()
                    for (item in appsListFilter) {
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

            override fun publishResults(
                charSequence: CharSequence?,
                filterResults: FilterResults
            ) {
                // Results go into appsList in place because the item count and binding read it
                // directly; an empty result shows emptyText in the fragment's root with the
                // no-result message.
                appsList.clear()
                appsList.addAll(filterResults.values as ArrayList<AllApps>)
                if (appsList.isEmpty()) {
                    appsFragment.root.findViewById<MaterialTextView>(R.id.emptyText).visibility =
                        View.VISIBLE
                    appsFragment.root.findViewById<MaterialTextView>(R.id.emptyText).text =
                        activity.getString(R.string.no_search_result_s_found)
                } else {
                    appsFragment.root.findViewById<MaterialTextView>(R.id.emptyText).visibility =
                        View.GONE
                }
                notifyDataSetChanged()
            }

        }
    }

    /**
     * Skips apps already selected, so this call adds none twice. The loop runs on the IO
     * dispatcher and changes the models and nearbySentList there; rows redraw only in
     * onPostExecute.
     */
    fun selectAll() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun doInBackground(vararg params: Any?): Any? {
                appsList.forEach {
                    if (!it.isSelectedFile) {
                        dataTransferFragment.nearbySentList.add(toSendPath(it))
                        it.isSelectedFile = true
                    }
                }
                return null
            }

            override fun onPreExecute() {
                (activity as BaseActivity).showDialog(activity.getString(R.string.loading))
            }

            override fun onPostExecute(result: Any?) {
                notifyDataSetChanged()
                (activity as BaseActivity).hideDialog()
            }

        }.execute(null, null, null)
    }

    /**
     * Removes each shown app's path whether or not it was checked, then unselects it; selected
     * apps hidden by the current filter stay selected and queued.
     */
    fun clearSelected() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun doInBackground(vararg params: Any?): Any? {
                appsList.forEach {
                    dataTransferFragment.removeItemAfterUnCheck(it.appPath)
                    it.isSelectedFile = false
                }
                return null
            }

            override fun onPreExecute() {
                (activity as BaseActivity).showDialog(activity.getString(R.string.loading))
            }

            override fun onPostExecute(result: Any?) {
                notifyDataSetChanged()
                (activity as BaseActivity).hideDialog()
            }

        }.execute(null, null, null)
    }
}
