/*
 * Shows the device's photos in a three-column grid and passes the tapped photo's path on to
 * NearByScanActivity. loadPhotos fills photoList on a background task, and only then does
 * onPostExecute attach PhotoAdapter, which reads that same field. Tapping a photo starts the next
 * screen with the path as the "imagePath" extra and closes this one.
 */
package com.melsaren.xsender.switchphone.offlinedata.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.textview.MaterialTextView
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.models.AllOtherDataModel
import com.melsaren.xsender.switchphone.offlinedata.utilities.AllDataUtils
import switchphone.melsaren.datatransfer.clonephoneapp.utilities.CoroutinesAsyncTask

class FilterActivity : BaseActivity() {

    /**
     * The background task replaces this list rather than filling it; the adapter is attached only
     * afterwards, and reads the field on each bind.
     */
    private var photoList: ArrayList<AllOtherDataModel> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)
        loadPhotos()
    }

    private fun loadPhotos() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun onPreExecute() {
                // The spinner stays visible until onPostExecute hides it, after the grid is set
                // up.
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }

            override fun doInBackground(vararg params: Any?): Any? {
                photoList = AllDataUtils().fetchPhotoList(this@FilterActivity)
                return null
            }

            override fun onPostExecute(result: Any?) {
                // The fetch can outlast the screen, so once the activity is destroyed its views
                // are left alone.
                if (isDestroyed) return
                findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                    GridLayoutManager(this@FilterActivity, 3)
                findViewById<RecyclerView>(R.id.recyclerView).adapter = PhotoAdapter()
                // An empty result leaves the grid with no cells and shows the empty text instead.
                findViewById<MaterialTextView>(R.id.emptyText).visibility =
                    if (photoList.isEmpty()) View.VISIBLE else View.GONE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }.execute(null, null, null)
    }

    private fun onPhotoClick(path: String) {
        val intent = Intent(this@FilterActivity, NearByScanActivity::class.java)
        intent.putExtra("imagePath", path)
        startActivity(intent)
        // finish() takes this picker off the back stack, so Back from the next screen does not
        // come here again.
        finish()
    }

    fun onBack(view: View) {
        finish()
    }

    inner class PhotoAdapter : RecyclerView.Adapter<PhotoAdapter.MyHolder>() {
        inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
            return MyHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.photos_item_layout, parent, false)
            )
        }

        override fun getItemCount(): Int = photoList.size

        override fun onBindViewHolder(holder: MyHolder, position: Int) {
            val model = photoList[position]
            Glide.with(this@FilterActivity).load(model.path)
                .into(holder.itemView.findViewById<ImageView>(R.id.photo_img))
            // The shared item layout has a selection box, but here a single tap chooses one photo,
            // so the box is hidden.
            holder.itemView.findViewById<CheckBox>(R.id.photo_selected).visibility = View.GONE
            holder.itemView.findViewById<ImageView>(R.id.photo_img).setOnClickListener {
                onPhotoClick(model.path)
            }
        }
    }
}
