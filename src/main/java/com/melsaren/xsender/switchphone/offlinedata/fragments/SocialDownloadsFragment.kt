/*
 * Lets the user paste a social media post link, resolve it to a direct video URL and save the
 * video, and lists the files already saved in the download folder. The download button asks
 * whether to watch an ad; on yes, downloadStartBtn checks connectivity, shows an interstitial if
 * one is loaded, and then downloadVideo routes the URL by its text to the Facebook extractor, the
 * Twitter resolver held in xGetter, or an Instagram JSON request. Each route shows a loading
 * dialog first and ends in startDownload, which hides it and hands the link to the system
 * DownloadManager unless videoList() already holds that link.
 */
package com.melsaren.xsender.switchphone.offlinedata.fragments

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.ashudevs.facebookurlextractor.FacebookExtractor
import com.ashudevs.facebookurlextractor.FacebookFile
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textview.MaterialTextView
import com.htetznaing.lowcostvideo.LowCostVideo
import com.htetznaing.lowcostvideo.Model.XModel
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.adapters.SocialMediaAdapter
import com.melsaren.xsender.switchphone.offlinedata.models.WhatsMediaModel
import com.melsaren.xsender.switchphone.offlinedata.utilities.Constants
import com.melsaren.xsender.switchphone.offlinedata.utilities.InternetConnection
import com.melsaren.xsender.switchphone.offlinedata.utilities.SharedPreferenceUtils

import java.io.File
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

import switchphone.melsaren.datatransfer.clonephoneapp.utilities.CoroutinesAsyncTask

class SocialDownloadsFragment : BaseFragment() {
    /**
     * Created in onCreateView and reused by twitterDownloadLink; results come back only through
     * the onFinish callback set there, so find must run after onCreateView.
     */
    private var xGetter: LowCostVideo? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back always navigates to the data transfer destination instead of popping this fragment;
        // passing the fragment as lifecycle owner removes the callback when the fragment is
        // destroyed.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                findNavController().navigate(R.id.dataTransferFragment)
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_social_downloads, container, false)
        root.findViewById<FrameLayout>(R.id.download_btn).setOnClickListener {
            // An empty field only shows a toast; whitespace-only text counts as filled and goes on
            // to the URL checks.
            if (root.findViewById<TextInputEditText>(R.id.pasteUrlText).text!!.isEmpty()) {
                showToast(getString(R.string.fill_the_field))
            }else{
                // Only the positive button continues to downloadStartBtn; the answer is not
                // stored, so the prompt appears on every tap.
                val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                    when (which) {
                        DialogInterface.BUTTON_POSITIVE ->{
                            downloadStartBtn()
                        }
                        DialogInterface.BUTTON_NEGATIVE ->dialog.dismiss()
                    }
                }
                val dialog = AlertDialog.Builder(requireActivity())
                dialog.setMessage(getString(R.string.watch_ad))
                    .setPositiveButton(getString(R.string.yes), dialogClickListener)
                    .setNegativeButton(getString(R.string.no), dialogClickListener).show()

            }
        }
        xGetter = LowCostVideo(requireActivity())
        xGetter!!.onFinish(object : LowCostVideo.OnTaskCompleted {
            override fun onTaskCompleted(vidURL: ArrayList<XModel>, multiple_quality: Boolean) {
              hideDialog()
                // Only a result flagged multiple_quality downloads, using the first list entry;
                // otherwise the dialog is hidden and nothing is saved or shown to the user.
                if (multiple_quality){
                    startDownload("Twitter_$downloadFileName", vidURL[0].url)
                }
            }
            override fun onError() {
                showToast(getString(R.string.error_occurred_try))
               hideDialog()
            }
        })

        // The saved-files list is rebuilt each time the view is created, so returning to this
        // fragment shows new downloads.
        fetchData()
        // The help dialog appears on every view creation until its OK button stores isSocialDialog
        // as true.
        if (!SharedPreferenceUtils.getBooleanData(requireContext(), "isSocialDialog")){
            socialMediaHelpDialog()
        }

        cardViewAd = root.findViewById(R.id.cardViewAd)
        val adContainer = root.findViewById<FrameLayout>(R.id.nativeAd)
        refreshAd(adContainer)
        loadAdmobInters()

        return root
    }

    private fun downloadStartBtn() {
        val internetConnection = InternetConnection()
        // Without a connection only a toast is shown; the URL is read from the field when routing
        // starts, so after an ad it is read once the ad is closed.
        if (internetConnection.checkConnection(requireContext())) {
            if (mInterstitialAd != null) {
                mInterstitialAd!!.show(requireActivity())
                // The URL is routed when the ad is dismissed or fails to show, not when it
                // appears, so the download waits until the user closes the ad.
                mInterstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        Log.d("TAG", "The ad was dismissed.")
                        // Loads the next interstitial before routing, so a later download can show
                        // one again.
                        loadAdmobInters()
                        downloadVideo(root.findViewById<TextInputEditText>(R.id.pasteUrlText).text.toString())
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when fullscreen content failed to show.
                        Log.d("TAG", "The ad failed to show.")
                        // With the reference cleared, later taps go straight to downloadVideo
                        // until another ad is assigned.
                        mInterstitialAd = null
                        downloadVideo(root.findViewById<TextInputEditText>(R.id.pasteUrlText).text.toString())
                    }

                    override fun onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        mInterstitialAd = null
                        Log.d("TAG", "The ad was shown.")
                    }
                }
            }else{
                downloadVideo(root.findViewById<TextInputEditText>(R.id.pasteUrlText).text.toString())
            }

        } else showToast(getString(R.string.no_internet))
    }

    private fun socialMediaHelpDialog() {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // The dialog is not cancelable, so this OK button is the only way to close it
                    // and the only place the flag is set.
                    SharedPreferenceUtils.saveData(requireContext(), "isSocialDialog", true)
                    dialog.dismiss()
                }
            }
        }

        val dialog = AlertDialog.Builder(requireActivity())
        dialog.setMessage(getString(R.string.social_text))
            .setPositiveButton(getString(R.string.ok), dialogClickListener)
            .setCancelable(false)
            .show()
    }

    @SuppressLint("StaticFieldLeak")
    fun fetchData() {

        @SuppressLint("StaticFieldLeak")
        val mMyTask: CoroutinesAsyncTask<Any?, Any?, Any?> =
            object : CoroutinesAsyncTask<Any?, Any?, Any?>() {
                override fun onPreExecute() {

                    showDialog(getString(R.string.loading))
                }


                // Rebuilds whatsMediaModelList with one entry per item directly in
                // Constants.DOWNLOAD_PATH, each labelled as a video with a fixed image icon and
                // its lastModified millis as text.
                override fun doInBackground(vararg params: Any?): Any? {

                    whatsMediaModelList!!.clear()
                    try {
                        val rootDir = File(Constants.DOWNLOAD_PATH + "/")
                        // listFiles returns null for a missing or unreadable folder; the !! then
                        // throws, the catch leaves the list empty, and onPostExecute shows the
                        // empty text.
                        val files = rootDir.listFiles()!!

                        // No type filter is applied, so subfolders and non-video files are listed
                        // too.
                        for (f in files.indices) {
                            whatsMediaModelList!!.add(
                                WhatsMediaModel(
                                    files[f].name,
                                    files[f].absolutePath,
                                    files[f].length(),
                                    getString(R.string.videos),
                                    R.drawable.ic_baseline_image_24,
                                    files[f].lastModified().toString(),
                                    false
                                )
                            )
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                    return null
                }

                // Builds a new adapter over the shared list, sets a two-column grid, then toggles
                // the empty view and closes the dialog opened in onPreExecute.
                override fun onPostExecute(result: Any?) {
                    val adapter =
                        SocialMediaAdapter(requireActivity(), whatsMediaModelList!!, this@SocialDownloadsFragment)
                    root.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                        GridLayoutManager(requireContext(), 2)
                    root.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()
                    root.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                    checkEmptyView()
                    hideDialog()
                }
            }
        mMyTask.execute(null, null, null)

    }

    /**
     * Shows either the grid or the empty text, never both, based on the list at call time.
     */
    private fun checkEmptyView() {
        if (whatsMediaModelList!!.isEmpty()) {
            root.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            root.findViewById<MaterialTextView>(R.id.emptyText).visibility = View.VISIBLE

        } else {
            root.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            root.findViewById<MaterialTextView>(R.id.emptyText).visibility = View.GONE
        }
    }

    private fun downloadVideo(url: String) {
        if (url.contains("https://video.f") || url.contains("https://www.facebook.com/") || url.contains("https://fb.watch")) {
            fbDownloadLink(url)
        } else if (url.contains("https://twitter.com")) {
            twitterDownloadLink(url)
        } else if (url.contains("https://www.instagram.com")) {
            instagramDownloadLink(url)
        }else{
            showToast(getString(R.string.proper_url))
        }
    }


    private fun instagramDownloadLink(url: String) {
        showDialog(getString(R.string.loading))
        val link = url.split("/".toRegex()).toTypedArray()
        val jsonUrl = "https://www.instagram.com/p/" + link[4] + "/?__a=1"
        // A new request queue is created on every call.
        val queue: RequestQueue = Volley.newRequestQueue(requireActivity())
        val stringRequest = StringRequest(Request.Method.GET, jsonUrl,
            { response ->
                Log.d("TAG", response)

                try {
                    val responseJson = JSONObject(response)
                    Log.d("TAG", "onResponse: " + responseJson.getString("graphql"))
                    // Only the graphql value is parsed further; a response without that key
                    // throws, and the catch hides the dialog and logs the message.
                    val graphql = responseJson.getString("graphql")

                    val json: JSONObject = JSONObject(graphql)
                    parseJson(json)
                    hideDialog()
                } catch (e: java.lang.Exception) {
                    hideDialog()
                    e.printStackTrace()
                    Log.d("TAG", "onResponse: " + e.message)
                }
            },
            { error ->
                hideDialog()
                error.printStackTrace()
                Log.d("TAG", "onErrorResponse: " + error.message)
            })
        // Timeout 10000 ms, one retry, multiplier 1.0; Volley adds timeout times multiplier before
        // retrying, so the retry waits 20000 ms.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            1,
            1.0f
        )
        queue.add(stringRequest)
    }

    /**
     * Walks the JSON tree depth first: arrays and objects recurse, other values are only printed.
     * After its keys, each level reads its own video_url; a level without it throws into the outer
     * catch, so every object that carries video_url starts one download and the others do nothing.
     */
    private fun parseJson(json: JSONObject?) {
        if (json != null) {
            try {
                var jsonString: String? = null
                val keys = json.keys()
                while (keys.hasNext()) {
                    val currentDynamicKey = keys.next()
                    var currentDynamicValue: Any? = null
                    try {
                        // If an array holds a non-object, getJSONObject throws; the inner catch
                        // prints the whole array as text and the loop moves on to the next key.
                        if (json.get(currentDynamicKey) is JSONArray) {
                            val array = json.getJSONArray(currentDynamicKey)
                            val size = array.length()
                            for (i in 0 until size) {
                                parseJson(array.getJSONObject(i))
                            }
                        } else if (json.get(currentDynamicKey) is JSONObject) {
                            parseJson(json.getJSONObject(currentDynamicKey))
                        } else {
                            currentDynamicValue = json.optString(currentDynamicKey)
                            jsonString = "$currentDynamicKey : $currentDynamicValue";
                            println(jsonString)
                        }
                    } catch (ignored: Throwable) {
                        currentDynamicValue = json.optString(currentDynamicKey)
                        jsonString = "$currentDynamicKey : $currentDynamicValue";
                        println(jsonString)
                        ignored.printStackTrace()
                    }
                }
                Log.d("TAG", "parseJson: " + json.getString("video_url"))

                // Every download from one response uses the Instagram_ prefix plus
                // downloadFileName.
                startDownload("Instagram_$downloadFileName", json.getString("video_url"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun twitterDownloadLink(url: String) {
        val newUrl = url.split("\\?".toRegex()).toTypedArray()
        showDialog(getString(R.string.loading))
        xGetter!!.find(newUrl[0])
    }



    private fun fbDownloadLink(url: String) {
        showDialog(getString(R.string.loading))

        // On success the dialog is closed inside startDownload; on failure the extractor's error
        // text becomes the toast.
        val extractor: FacebookExtractor = object : FacebookExtractor() {
            override fun onExtractionComplete(file: FacebookFile) {
                Log.d("TAG", "onExtractionComplete: " + file.filename)
                startDownload("Facebook_$downloadFileName", file.url)
            }

            override fun onExtractionFail(error: String) {
                hideDialog()
                showToast(error)
                Log.d("TAG", "fb error: $error")
            }
        }
        extractor.Extractor(requireActivity(), url)
    }

    private fun startDownload(fileName: String, link: String) {

        try {
            // Hidden first so each route's loading dialog closes even when the link is a duplicate
            // or building the request throws.
            hideDialog()
            val request = DownloadManager.Request(Uri.parse(link))
            request.allowScanningByMediaScanner()
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // This is the folder fetchData lists, so saved videos appear after the list is
            // reloaded; the name always gets .mp4, so a Twitter link is saved as Twitter_ followed
            // by downloadFileName and .mp4.
            val path: File = File(Constants.DOWNLOAD_PATH + File.separator)
            if (!path.exists()) {
                path.mkdirs()
            }
            request.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(path), "$fileName.mp4"))
            val downloadManager =
                requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Skip links that are already queued for download
            val downloadList = videoList()
            // Matching is by exact link string, so the same video resolved to a different URL is
            // queued again.
            if (downloadList.contains(link)) {
                showToast(getString(R.string.video_is_already_downloading))
            } else {
                downloadList.add(link)
                downloadManager.enqueue(request)
                showToast(getString(R.string.download_video_in_background))
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // isAdded guards getString, which throws once the fragment is detached, as late
            // network callbacks can arrive after it has left.
            if (isAdded) showToast(getString(R.string.error_occurred_try))
        }
    }
}
