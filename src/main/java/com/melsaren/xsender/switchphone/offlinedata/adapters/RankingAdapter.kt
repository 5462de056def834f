/*
 * Binds ranking rows that show each entry's rank, profile image, name and transferred amount, with
 * the amount scaled into a 1024-based unit. It only displays the caller's list and has no
 * filtering or click handling.
 */
package com.melsaren.xsender.switchphone.offlinedata.adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.models.DataTransferModel
import com.melsaren.xsender.switchphone.offlinedata.utilities.Constants
import de.hdodenhof.circleimageview.CircleImageView
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

class RankingAdapter(
    private val context: Activity,
    private val dataTransferModels: ArrayList<DataTransferModel>
) :
    RecyclerView.Adapter<RankingAdapter.MyHolder>() {
    class MyHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.ranking_item_layout, parent, false)
        return MyHolder(view)

    }

    override fun getItemCount(): Int = dataTransferModels.size


    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val model = dataTransferModels[position]
        if (model != null) {
            holder.itemView.findViewById<TextView>(R.id.rankText).text = model.rank

            Glide.with(context).load(model.userprofile)
                .into(holder.itemView.findViewById<CircleImageView>(R.id.frameLayout4))
            holder.itemView.findViewById<TextView>(R.id.user_name_tv).text = model.name
            // Setting isSelected lets a marquee-ellipsized TextView scroll a long name.
            holder.itemView.findViewById<TextView>(R.id.user_name_tv).isSelected = true

            // Pick the 1024-based unit for the transferred amount; zero stays in the first unit
            val mbss = model.mbss
            // digitGroups is floor(log base 1024 of mbss). For example, 1536 gives about 1.06,
            // which truncates to 1, so the text is 1536/1024 = "1.5" plus units[1]. For 0, log10
            // is negative infinity, toInt gives Int.MIN_VALUE, and coerceAtLeast lifts it to 0.
            val digitGroups: Int =
                (log10(mbss.toDouble()) / log10(1024.0)).toInt().coerceAtLeast(0)
            // The fraction of mbss is dropped by toLong before dividing, and the pattern groups
            // thousands and keeps at most one decimal.
            val stringFormat = DecimalFormat("#,##0.#").format(mbss.toLong() / 1024.0.pow(digitGroups)) +
                " " + Constants.units[digitGroups]
            holder.itemView.findViewById<TextView>(R.id.rating_tv).text = stringFormat
            holder.itemView.findViewById<TextView>(R.id.rating_tv).isSelected = true
        }
    }
}
