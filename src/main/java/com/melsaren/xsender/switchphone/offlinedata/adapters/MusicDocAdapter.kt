/*
 * Lists music or document entries with a thumbnail, a name and a readable size, and keeps each
 * row's checkbox in step with nearbySentList in DataTransferFragment. Ticking adds a
 * FileToSendPath built by toSendPath, and unticking removes every entry with that path. selectAll
 * and clearSelected do the same for every current item on a background task behind a loading
 * dialog. The search filter always starts from listFilter and rewrites list in place, so counting,
 * binding and select-all all work on the current search result.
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
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.textview.MaterialTextView
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.activities.BaseActivity
import com.melsaren.xsender.switchphone.offlinedata.fragments.DataTransferFragment
import com.melsaren.xsender.switchphone.offlinedata.fragments.FilesFragment
import com.melsaren.xsender.switchphone.offlinedata.fragments.MusicFragment
import com.melsaren.xsender.switchphone.offlinedata.models.AllOtherDataModel
import com.melsaren.xsender.switchphone.offlinedata.models.FileToSendPath
import com.melsaren.xsender.switchphone.offlinedata.utilities.Constants
import java.io.File
import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.pow
import switchphone.melsaren.datatransfer.clonephoneapp.utilities.CoroutinesAsyncTask

class MusicDocAdapter(
    private val activity: Activity,
    private val list: ArrayList<AllOtherDataModel>,
    private val filesFragment: FilesFragment?,
    private val musicFragment: MusicFragment?,
    private val dataTransferFragment: DataTransferFragment
) : RecyclerView.Adapter<MusicDocAdapter.MyHolder>(), Filterable {
    /**
     * A copy of the full list taken at construction and never changed later, so an empty query can
     * bring back every item after list was cut down.
     */
    private var listFilter: ArrayList<AllOtherDataModel> = ArrayList(list)

    class MyHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.whats_music_item_layout, parent, false)
        return MyHolder(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.setIsRecyclable(false)

        val model = list[position]

        Glide.with(activity).load(model.thumbnail)
            .into(holder.itemView.findViewById<ImageView>(R.id.imageIcon))

        holder.itemView.findViewById<TextView>(R.id.music_file_name).text = model.name

        // Picks the unit from the log base 1024 of the byte count. 2048 bytes gives
        // log10(2048)/log10(1024) = 1.1, so digit 1, and the text is 2 with Constants.units[1].
        // 500 bytes gives 0.9, so digit 0 and 500 with units[0]. For 0 bytes the logarithm is
        // negative infinity, so digit is forced to 0.
        val s = model.size.toDouble()
        val digitGroups = Math.log10(s) / Math.log10(1024.0)
        val digit: Int = if (s > 0) digitGroups.toInt() else 0
        holder.itemView.findViewById<TextView>(R.id.device_name_tv).text =
            DecimalFormat("#,##0.#").format(s / 1024.0.pow(digit)) + " " +
                    Constants.units[digit]

        holder.itemView.findViewById<ImageView>(R.id.imageView4).visibility = View.GONE
        holder.itemView.findViewById<CheckBox>(R.id.checkBox).visibility = View.VISIBLE

        // The listener is cleared before isChecked is restored from the model, so the restore
        // cannot fire an earlier binding's listener and add or remove an entry.
        holder.itemView.findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener(null)
        holder.itemView.findViewById<CheckBox>(R.id.checkBox).isChecked = model.isSelectedFile

        holder.itemView.findViewById<CheckBox>(R.id.checkBox)
            .setOnCheckedChangeListener { _, isChecked ->
                model.isSelectedFile = isChecked
                if (isChecked) {
                    // Each tick appends one entry. Unticking removes all entries with the path, so
                    // repeatedly ticking and unticking leaves nothing behind.
                    dataTransferFragment.nearbySentList.add(toSendPath(model))
                } else {
                    dataTransferFragment.removeItemAfterUnCheck(model.path)
                }
            }

        // Both the whole row and frameLayout3 open the file through the host activity, so the cast
        // requires a BaseActivity to be passed in.
        val openListener = View.OnClickListener {
            (activity as BaseActivity).openFile(File(model.path))
        }
        holder.itemView.setOnClickListener(openListener)
        holder.itemView.findViewById<FrameLayout>(R.id.frameLayout3).setOnClickListener(openListener)
    }

    private fun toSendPath(model: AllOtherDataModel): FileToSendPath {
        val itemToSend = FileToSendPath()
        itemToSend.path = model.path
        itemToSend.name = model.name
        // type is compared with the localized music string: a match becomes "Music", and
        // everything else becomes "File".
        itemToSend.type = if (model.type == activity.getString(R.string.music)) "Music" else "File"
        itemToSend.icon = model.thumbnail
        return itemToSend
    }

    override fun onViewRecycled(holder: MyHolder) {
        // Removes the listener so that resetting a recycled box cannot change the send list.
        holder.itemView.findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener(null)
        super.onViewRecycled(holder)
    }

    override fun getFilter(): Filter {

        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val filteredList: ArrayList<AllOtherDataModel> = ArrayList()
                // A null or empty query restores everything from listFilter. Otherwise the query
                // is lowercased in the default locale, trimmed, and matched as a substring of each
                // lowercased name, so "REP" keeps report.pdf.
                if (charSequence.isNullOrEmpty()) {
                    filteredList.addAll(listFilter)
                } else {
                    val filterPatternString =
                        charSequence.toString().lowercase(Locale.getDefault()).trim()
                    for (item in listFilter) {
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
                list.clear()
                // Replaces the contents of list rather than the reference, so it stays the same
                // object the constructor received.
                list.addAll(filterResults.values as ArrayList<AllOtherDataModel>)
                // filesFragment is tried first, then musicFragment; if neither was given, the
                // empty text is not touched.
                val root = filesFragment?.root ?: musicFragment?.root
                if (root != null) {
                    if (list.isEmpty()) {
                        root.findViewById<MaterialTextView>(R.id.emptyText).visibility =
                            View.VISIBLE
                        root.findViewById<MaterialTextView>(R.id.emptyText).text =
                            activity.getString(R.string.no_search_result_s_found)
                    } else {
                        root.findViewById<MaterialTextView>(R.id.emptyText).visibility =
                            View.GONE
                    }
                }
                notifyDataSetChanged()
            }

        }
    }

    fun selectAll() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun doInBackground(vararg params: Any?): Any? {
                list.forEach {
                    // An item already selected, for instance ticked by hand, is skipped, so
                    // select-all adds no second entry for its path.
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

    fun clearSelected() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun doInBackground(vararg params: Any?): Any? {
                list.forEach {
                    // Removes every entry with the path whether or not the item was selected. The
                    // boxes are redrawn only in onPostExecute.
                    dataTransferFragment.removeItemAfterUnCheck(it.path)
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
