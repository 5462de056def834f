/*
 * Lists the entries of one messaging app's audio or images media folder, chosen by the "isMusic"
 * argument, and lets the user share a selection of them in one send intent. onCreateView inflates
 * the layout, reads the flag and starts fetchData. fetchData's background step fills
 * whatsMediaModelList, and its post-execute step builds the adapter and switches the empty view.
 * The public methods shareButtonVisible and removeItemAfterUnCheck act on tempList, the selection
 * that shareMultipleFile turns into URIs. The header checkbox forwards to the adapter, so it does
 * nothing until a fetch has finished.
 */
package com.melsaren.xsender.switchphone.offlinedata.fragments

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textview.MaterialTextView
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.adapters.WhatsMediaAdapter
import com.melsaren.xsender.switchphone.offlinedata.models.WhatsMediaModel

import java.io.File

import switchphone.melsaren.datatransfer.clonephoneapp.utilities.CoroutinesAsyncTask

class WhatsImageMusicFragment : BaseFragment() {

    /**
     * Set once from the arguments in onCreateView. When true it picks the audio folder and music
     * labels; when false, the images folder and image labels.
     */
    private var isMusic: Boolean = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.fragment_whats_image, container, false)
        // requireArguments throws if the fragment was created without arguments. A bundle that
        // lacks the key yields false, so the images folder is shown.
        isMusic = requireArguments().getBoolean("isMusic")

        // Starts loading before the listeners are set, so the list appears only once onPostExecute
        // has run.
        fetchData()
        root.findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener { buttonView, isChecked ->

            if (isChecked) {

                // whatsMediaAdapter stays null until the fetch completes, so toggling before then
                // changes nothing.
                whatsMediaAdapter?.selectAll()
            } else {
                whatsMediaAdapter?.clearSelected()
            }
        }

        root.findViewById<FrameLayout>(R.id.share_btn).setOnClickListener {

            shareMultipleFile()
        }
        return root
    }

    /**
     * Builds one ACTION_SEND_MULTIPLE intent with a URI for each path in tempList, in list order.
     * An empty tempList still sends an intent, with an empty stream list.
     */
    private fun shareMultipleFile() {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        shareIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            "Share images using this app: https://play.google.com/store/apps/details?id=" + requireActivity().packageName
        )
        shareIntent.type = "*/*"
        // Limiting the intent to one package makes startActivity throw ActivityNotFoundException
        // when that app is not installed. The catch below turns this into a toast.
        shareIntent.setPackage("com.whatsapp")
        val fileList = ArrayList<Uri>()
        for (media in tempList!!) {
            val fileUri: Uri
            val file = File(media.path)
            // From API 24 raw file URIs handed to other apps raise FileUriExposedException, so a
            // content URI is made through the FileProvider instead. Its authority, the package
            // name plus ".provider", must match a provider declared in the manifest.
            fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    requireContext(), requireActivity().packageName + ".provider",
                    file
                )
            } else {
                Uri.fromFile(file)
            }
            fileList.add(fileUri)
        }
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileList)
        try {
            startActivity(shareIntent)
        } catch (e: java.lang.Exception) {
            showToast("WhatsApp Not Found on this Phone :(")
        }
    }

    private fun fetchData() {
        object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
            override fun doInBackground(vararg params: Any?): Any? {
                // Cleared first so that a repeated fetch does not duplicate entries.
                whatsMediaModelList!!.clear()
                try {
                    val file: String = if (isMusic) {

                        // From API 29 the folder is under the app's Android/media directory; on
                        // older versions it sits directly under the storage root.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Environment.getExternalStorageDirectory()
                                .toString() + "/Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Audio/"
                        } else {
                            Environment.getExternalStorageDirectory()
                                .toString() + "/WhatsApp/Media/WhatsApp Audio/"
                        }

                    } else {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            Environment.getExternalStorageDirectory()
                                .toString() + "/Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Images/"
                        } else {
                            Environment.getExternalStorageDirectory()
                                .toString() + "/WhatsApp/Media/WhatsApp Images/"
                        }
                    }
                    val directory = File(file)
                    // listFiles returns null when the folder is missing or unreadable. The !!
                    // below then throws NullPointerException, which the catch logs, leaving the
                    // list empty so the empty view is shown.
                    val arr = directory.listFiles()

                    for (i in arr!!.indices) {
                        if (isMusic) {
                            // Entries named Sent or Private are left out. Every other direct
                            // entry, file or subfolder, is added with its size, its modification
                            // time as epoch milliseconds in text, and selected set to false.
                            if (arr[i].name != "Sent" && arr[i].name != "Private") {

                                whatsMediaModelList!!.add(
                                    WhatsMediaModel(
                                        arr[i].name, arr[i].absolutePath, arr[i].length(),
                                        getString(R.string.music),
                                        R.drawable.ic_baseline_music_note_24,
                                        arr[i].lastModified().toString(),
                                        false
                                    )
                                )
                            } else {
                                whatsMediaModelList!!.remove(
                                    WhatsMediaModel(
                                        arr[i].name, arr[i].absolutePath, arr[i].length(),
                                        getString(R.string.music),
                                        R.drawable.ic_baseline_music_note_24,
                                        arr[i].lastModified().toString(),
                                        false
                                    )
                                )
                            }

                        } else {
                            if (arr[i].name != "Sent" && arr[i].name != "Private") {

                                whatsMediaModelList!!.add(
                                    WhatsMediaModel(
                                        arr[i].name, arr[i].absolutePath, arr[i].length(),
                                        getString(R.string.images),
                                        R.drawable.ic_baseline_image_24,
                                        arr[i].lastModified().toString(),
                                        false
                                    )
                                )
                            } else {
                                whatsMediaModelList!!.remove(
                                    WhatsMediaModel(
                                        arr[i].name, arr[i].absolutePath, arr[i].length(),
                                        getString(R.string.images),
                                        R.drawable.ic_baseline_image_24,
                                        arr[i].lastModified().toString(),
                                        false
                                    )
                                )
                            }

                        }
                    }
                } catch (ex: java.lang.Exception) {
                    // Any failure is only logged and null is returned either way, so the list
                    // keeps whatever was added before the failure.
                    ex.printStackTrace()
                }
                return null
            }

            override fun onPreExecute() {
                root.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }

            override fun onPostExecute(result: Any?) {
                // A new adapter is built on each fetch over the shared list, and it is handed this
                // fragment.
                whatsMediaAdapter = WhatsMediaAdapter(
                    requireActivity(),
                    whatsMediaModelList!!,
                    this@WhatsImageMusicFragment
                )
                root.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                    LinearLayoutManager(requireContext())
                root.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator =
                    DefaultItemAnimator()
                root.findViewById<RecyclerView>(R.id.recyclerView).adapter = whatsMediaAdapter
                // Runs after the adapter is set so the visibility reflects the finished list.
                checkEmptyView()
                root.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }.execute(null, null, null)
    }

    /**
     * With no entries, hides the list, the header text and the select-all checkbox and shows
     * emptyText; otherwise it does the reverse.
     */
    private fun checkEmptyView() {
        if (whatsMediaModelList!!.isEmpty()) {
            root.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            root.findViewById<TextView>(R.id.textView25).visibility = View.GONE
            root.findViewById<CheckBox>(R.id.checkBox).visibility = View.GONE
            root.findViewById<MaterialTextView>(R.id.emptyText).visibility = View.VISIBLE
        } else {
            root.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            root.findViewById<CheckBox>(R.id.checkBox).visibility = View.VISIBLE
            root.findViewById<TextView>(R.id.textView25).visibility = View.VISIBLE
            root.findViewById<MaterialTextView>(R.id.emptyText).visibility = View.GONE
        }
    }

    /**
     * Shows the share button only while tempList holds at least one item. tempList must be
     * non-null or the !! throws.
     */
    fun shareButtonVisible() {
        if (tempList!!.size > 0) {
            root.findViewById<FrameLayout>(R.id.share_btn).visibility = View.VISIBLE
        } else {
            root.findViewById<FrameLayout>(R.id.share_btn).visibility = View.GONE
        }
    }

    /**
     * Removes every tempList entry whose path equals uri, so duplicates of that path all go. Going
     * from the last index to the first keeps the lower indices valid after removeAt. For example,
     * with paths [a, b, a] and uri a, index 2 and then index 0 are removed, leaving [b].
     */
    fun removeItemAfterUnCheck(uri: String) {
        try {
            for (i in tempList!!.indices.reversed()) {
                if (uri == tempList!![i].path) {
                    tempList!!.removeAt(i)
                } else {
                    Log.d("TAG", "removeItemAfterUnCheck: success")
                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
