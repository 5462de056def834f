/*
 * Lists image and music files as rows with an icon, a name and a formatted size, and lets each row
 * be opened or shared to WhatsApp. Selection is mirrored into WhatsImageMusicFragment.tempList:
 * checking a row adds a copy of its model, and unchecking asks the fragment to remove that path.
 * selectAll and clearSelected loop over every model inside a CoroutinesAsyncTask. Their
 * onPostExecute then flips isSelectAll, rebinds all rows and calls the fragment's
 * shareButtonVisible. isSelectAll decides whether each row shows its checkbox or its WhatsApp
 * share icon.
 */
package com.melsaren.xsender.switchphone.offlinedata.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.activities.BaseActivity
import com.melsaren.xsender.switchphone.offlinedata.fragments.WhatsImageMusicFragment
import com.melsaren.xsender.switchphone.offlinedata.models.WhatsMediaModel
import com.melsaren.xsender.switchphone.offlinedata.utilities.Constants
import java.io.File
import java.text.DecimalFormat
import kotlin.math.pow
import switchphone.melsaren.datatransfer.clonephoneapp.utilities.CoroutinesAsyncTask

class WhatsMediaAdapter(
    private val activity: Activity,
    private val whatsMediaModelList: ArrayList<WhatsMediaModel>,
    private val whatsImageMusicFragment: WhatsImageMusicFragment
) :
    RecyclerView.Adapter<WhatsMediaAdapter.MyHolder>() {

    /**
     * Overwritten on every bind, so it only holds the size text of the most recently bound row.
     */
    private var totalSize: String? = null
    /**
     * Set to true once selectAll finishes and to false once clearSelected finishes.
     * onBindViewHolder reads it to swap the checkbox and the share icon.
     */
    private var isSelectAll = false

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.whats_music_item_layout, parent, false)
        )
    }

    /**
     * Detaches the checkbox listeners so a reused holder cannot call back into the model it was
     * bound to before.
     */
    override fun onViewRecycled(holder: MyHolder) {
        holder.itemView.findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener(null)
        holder.itemView.findViewById<CheckBox>(R.id.checkBox).setOnClickListener(null)
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        // Stops RecyclerView from reusing this holder for other positions, so each row keeps its
        // own views and listeners.
        holder.setIsRecyclable(false)
        val whatsMediaModel = whatsMediaModelList[position]

        // The icon is chosen by comparing type with localized strings. A type matching neither
        // string keeps the layout's default icon.
        if (whatsMediaModel.type == activity.getString(R.string.music)) {
            Glide
                .with(activity)
                .load(R.drawable.ic_baseline_music_note_24)
                .into(holder.itemView.findViewById<ImageView>(R.id.imageIcon))
        }

        if (whatsMediaModel.type == activity.getString(R.string.images)) {
            Glide
                .with(activity)
                .load(R.drawable.ic_baseline_image_24)
                .into(holder.itemView.findViewById<ImageView>(R.id.imageIcon))
        }

        holder.itemView.findViewById<TextView>(R.id.music_file_name).text = whatsMediaModel.name
        // human-readable file size, scaled by powers of 1024
        val s = whatsMediaModel.size.toDouble()
        // Computes the base-1024 logarithm of the size. For example, 1536 bytes gives about 1.06,
        // which truncates to digit 1, so the text is 1536/1024 = "1.5 " plus units[1].
        val digitGroups = Math.log10(s) / Math.log10(1024.0)
        // log10(0) is negative infinity, so a size of 0 is forced to digit 0 and shows "0 " plus
        // units[0].
        val digit: Int = if (s > 0) digitGroups.toInt() else 0
        // The pattern "#,##0.#" adds grouping separators and keeps at most one decimal place.
        totalSize = DecimalFormat("#,##0.#").format(s / 1024.0.pow(digit)) + " " +
                Constants.units[digit]
        holder.itemView.findViewById<TextView>(R.id.device_name_tv).text = totalSize

        holder.itemView.findViewById<FrameLayout>(R.id.frameLayout3).setOnClickListener {
            (activity as BaseActivity).openFile(File(whatsMediaModel.path))
        }

        holder.itemView.findViewById<ImageView>(R.id.imageView4).setOnClickListener {
            (activity as BaseActivity).shareToWhatsApp(whatsMediaModel.path)
        }

        // The checkbox state comes from the model, so selections survive a rebind after
        // notifyDataSetChanged.
        holder.itemView.findViewById<CheckBox>(R.id.checkBox).isChecked =
            whatsMediaModel.isSelectedFile
        // Clears any listener left from an earlier bind so that only the one attached below
        // reacts.
        holder.itemView.findViewById<CheckBox>(R.id.checkBox).setOnClickListener(null)
        holder.itemView.findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener(null)


        // In select-all mode every row shows a checkbox in place of its share icon.
        if (isSelectAll) {
            holder.itemView.findViewById<ImageView>(R.id.imageView4).visibility = View.GONE
            holder.itemView.findViewById<CheckBox>(R.id.checkBox).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.imageView4).visibility = View.VISIBLE
            holder.itemView.findViewById<CheckBox>(R.id.checkBox).visibility = View.GONE
        }

        // The fragment's tempList must be non-null, because "!!" throws NullPointerException
        // otherwise.
        holder.itemView.findViewById<CheckBox>(R.id.checkBox)
            .setOnCheckedChangeListener { view, isChecked ->

                if (isChecked) {
                    // Checking stores a new model whose own isSelectedFile is false. Its type and
                    // icon are rebuilt from the row's type, and any type other than images counts
                    // as music.
                    whatsMediaModel.isSelectedFile = isChecked
                    if (whatsMediaModel.type == activity.getString(R.string.images)) {
                        whatsImageMusicFragment.tempList!!.add(
                            WhatsMediaModel(
                                whatsMediaModel.name, whatsMediaModel.path,
                                whatsMediaModel.size, activity.getString(R.string.images),
                                R.drawable.ic_baseline_image_24,
                                whatsMediaModel.lastModified, false
                            )
                        )
                    } else {
                        whatsImageMusicFragment.tempList!!.add(
                            WhatsMediaModel(
                                whatsMediaModel.name, whatsMediaModel.path,
                                whatsMediaModel.size, activity.getString(R.string.music),
                                R.drawable.ic_baseline_music_note_24,
                                whatsMediaModel.lastModified, false
                            )
                        )
                    }
                } else {
                    // Unchecking clears the flag and asks the fragment to drop the entry by path,
                    // whatever the type.
                    whatsMediaModel.isSelectedFile = isChecked
                    if (whatsMediaModel.type == activity.getString(R.string.images)) {
                        whatsImageMusicFragment.removeItemAfterUnCheck(whatsMediaModel.path)
                    } else {
                        whatsImageMusicFragment.removeItemAfterUnCheck(whatsMediaModel.path)
                    }
                }
            }
    }

    override fun getItemCount(): Int {
        return whatsMediaModelList.size
    }

    /**
     * Marks every model as selected and adds a copy of each one to tempList, using the same
     * images-or-music split as the checkbox listener.
     */
    fun selectAll() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun onPreExecute() {
            }

            override fun doInBackground(
                vararg params: Any?
            ): Any? {
                for (whatsMediaModel in whatsMediaModelList) {
                    if (whatsMediaModel.type == activity.getString(R.string.images)) {
                        whatsImageMusicFragment.tempList!!.add(
                            WhatsMediaModel(
                                whatsMediaModel.name, whatsMediaModel.path,
                                whatsMediaModel.size, activity.getString(R.string.images),
                                R.drawable.ic_baseline_image_24,
                                whatsMediaModel.lastModified, false
                            )
                        )
                    } else {
                        whatsImageMusicFragment.tempList!!.add(
                            WhatsMediaModel(
                                whatsMediaModel.name, whatsMediaModel.path,
                                whatsMediaModel.size, activity.getString(R.string.music),
                                R.drawable.ic_baseline_music_note_24,
                                whatsMediaModel.lastModified, false
                            )
                        )
                    }
                    whatsMediaModel.isSelectedFile = true
                }
                return null
            }

            /**
             * The flag is set only after the loop, so the rebind shows every checkbox already
             * checked. Then the fragment updates its share button.
             */
            override fun onPostExecute(result: Any?) {
                isSelectAll = true
                notifyDataSetChanged()
                whatsImageMusicFragment.shareButtonVisible()
            }
        }.execute(null, null, null)
    }

    /**
     * Asks the fragment to remove every listed path from its selection and clears each model's
     * flag.
     */
    fun clearSelected() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun onPreExecute() {

            }

            override fun doInBackground(
                vararg params: Any?
            ): Any? {
                for (whatsMediaModel in whatsMediaModelList) {
                    if (whatsMediaModel.type == activity.getString(R.string.images)) {
                        whatsImageMusicFragment.removeItemAfterUnCheck(whatsMediaModel.path)
                        whatsMediaModel.isSelectedFile = false
                    } else {
                        whatsImageMusicFragment.removeItemAfterUnCheck(whatsMediaModel.path)
                        whatsMediaModel.isSelectedFile = false
                    }
                }
                return null
            }

            /**
             * Turning the flag off makes the rebind hide the checkboxes and show the share icons
             * again.
             */
            override fun onPostExecute(result: Any?) {
                isSelectAll = false
                notifyDataSetChanged()
                whatsImageMusicFragment.shareButtonVisible()
            }
        }.execute(null, null, null)
    }
}
