/*
 * Shows each WhatsMediaModel as a row with a Glide thumbnail and view, share and delete icons.
 * Viewing hands the file to BaseActivity.openFile, sharing sends the file through a chooser, and
 * deleting asks for confirmation before it touches the disk. After a deletion the adapter updates
 * its own list and then asks SocialDownloadsFragment to fetch its data again.
 */
package com.melsaren.xsender.switchphone.offlinedata.adapters

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.activities.BaseActivity
import com.melsaren.xsender.switchphone.offlinedata.fragments.SocialDownloadsFragment
import com.melsaren.xsender.switchphone.offlinedata.models.WhatsMediaModel
import java.io.File

/**
 * The list is the caller's own instance and deleteFile removes from it. The activity must be a
 * BaseActivity, because the click handlers cast it with "as", which throws ClassCastException
 * otherwise.
 */
class SocialMediaAdapter(
    private val activity: Activity,
    private val whatsMediaModelList: ArrayList<WhatsMediaModel>,
    private val socialDownloadsFragment: SocialDownloadsFragment
) :
    RecyclerView.Adapter<SocialMediaAdapter.MyHolder>() {
    /**
     * The holder keeps no view references, so each bind finds the views again with findViewById.
     */
    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.social_downloads_item_layout, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val whatsMediaModel = whatsMediaModelList[position]

        // Glide loads the file at the model's path straight into the preview image.
        Glide
            .with(activity)
            .load(whatsMediaModel.path)
            .into(holder.itemView.findViewById<ImageView>(R.id.viewIcon))

        holder.itemView.findViewById<ImageView>(R.id.viewIcon).setOnClickListener {
            (activity as BaseActivity).openFile(File(whatsMediaModel.path))
        }

        holder.itemView.findViewById<ImageView>(R.id.shareIcon).setOnClickListener {
            shareFile(whatsMediaModel.path)
        }

        holder.itemView.findViewById<ImageView>(R.id.deleteIcon).setOnClickListener {
            // The position is captured when the row is bound, and deleteFile reads the list at
            // that index only when the user confirms.
            deleteFile(position)
        }
    }

    /**
     * Nothing is deleted until the positive button is pressed. The negative button only closes the
     * dialog.
     */
    private fun deleteFile(position: Int) {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    dialog.dismiss()
                    // File.delete returns false on failure, and in that case the list stays
                    // untouched and the failure toast is shown.
                    if (File(whatsMediaModelList[position].path).delete()) {
                        (activity as BaseActivity).showToast(activity.getString(R.string.file_deleted))
                        whatsMediaModelList.removeAt(position)
                        notifyItemRemoved(position)
                        // Rebinds every row after the removed one so their delete listeners
                        // capture the shifted positions. For example, with 5 items, deleting index
                        // 1 leaves size 4 and rebinds indices 1 to 3.
                        notifyItemRangeChanged(position, whatsMediaModelList.size - position)
                        // Runs after the local list is already updated, so the adapter and the
                        // fragment agree before the reload.
                        socialDownloadsFragment.fetchData()
                    } else {
                        (activity as BaseActivity).showToast(activity.getString(R.string.file_not_delete))
                    }
                }
                DialogInterface.BUTTON_NEGATIVE -> dialog.dismiss()
            }
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setMessage(activity.getString(R.string.delmsg))
            .setPositiveButton(
                activity.getString(R.string.yes),
                dialogClickListener
            )
            .setNegativeButton(
                activity.getString(R.string.no),
                dialogClickListener
            )
            .show()

    }

    /**
     * Does nothing when no file exists at the given path.
     */
    private fun shareFile(shareURI: String) {
        val share = Intent(Intent.ACTION_SEND)
        val file = File(shareURI)

        if (file.exists()) {
            val fileUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    activity,
                    activity.packageName + ".provider",
                    file
                )
            } else {
                Uri.parse("file://$shareURI")
            }

            share.type = "*/*"
            share.putExtra(Intent.EXTRA_STREAM, fileUri)
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            activity.startActivity(Intent.createChooser(share, "Share Via"))
        }
    }

    override fun getItemCount(): Int {
        return whatsMediaModelList.size
    }
}
