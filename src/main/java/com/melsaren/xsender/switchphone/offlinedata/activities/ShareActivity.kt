/*
 * Builds transfer models from the selected file paths in a background task and hands them to an
 * HttpServerUtils instance. The screen shows the instance's first address and the current Wi-Fi
 * name. A loading dialog stays up until the model list is passed over. Leaving by back or onBack
 * stops the transfer and clears the reference.
 */
package com.melsaren.xsender.switchphone.offlinedata.activities

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.models.DataSendModel
import com.melsaren.xsender.switchphone.offlinedata.models.FileToSendPath
import com.melsaren.xsender.switchphone.offlinedata.utilities.HttpServerUtils
import java.io.File
import switchphone.melsaren.datatransfer.clonephoneapp.utilities.CoroutinesAsyncTask

class ShareActivity : BaseActivity() {
    private var listOfServerUris: Array<CharSequence>? = null
    private var urlAddress: String? = null
    private var httpServerUtils: HttpServerUtils? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)


        mPathsList = intent.getSerializableExtra("nearbyList") as ArrayList<FileToSendPath>

        httpServerUtils = HttpServerUtils(3434)
        // Takes element 0 of listOfUrlAddresses(), so at least one address is expected; an empty
        // array throws here.
        urlAddress = httpServerUtils!!.listOfUrlAddresses()[0].toString()
        listOfServerUris = httpServerUtils!!.listOfUrlAddresses()


        // setActivity runs before setData, so the activity is set before the file list is passed
        // over.
        httpServerUtils!!.setActivity(this@ShareActivity)
        val connectWifiTv = findViewById<TextView>(R.id.textView11)
        connectWifiTv.text = getString(R.string.you_are_connected_to) + " " + getWifiName()
        val connectIpTv = findViewById<TextView>(R.id.hotspot_ip_tv)
        connectIpTv.text = urlAddress
        setData()

        cardViewAd = findViewById(R.id.cardViewAd)
        val nativeAdLayout = findViewById<FrameLayout>(R.id.nativeAd)
        refreshAd(nativeAdLayout)
    }

    private fun setData() {

        object : CoroutinesAsyncTask<Any, Any, Any>() {
            override fun onPreExecute() {

                val loading = getString(R.string.loading)
                showDialog(loading)
            }

            /**
             * Passes the list over only after the loop has filled it, then closes the dialog
             * opened in onPreExecute.
             */
            override fun onPostExecute(result: Any?) {

                    httpServerUtils!!.setAllTransferFiles(senderModelList)
                    hideDialog()

            }

            override fun doInBackground(vararg params: Any?): Any? {

                // Each FileToSendPath yields one DataSendModel, in list order, pairing a Uri for
                // its path with its type and icon.
                for (item in mPathsList!!) {
                    senderModelList.add(
                        DataSendModel(
                            getUri(item.path),
                            contentResolver,
                            item.type,
                            item.icon,
                            item.path
                        )
                    )
                }

                return null
            }
        }.execute(null, null, null)
    }

    private fun getUri(path: String): Uri {
        val uri: Uri
        // From Android N, file URIs exposed to other apps raise FileUriExposedException, so a
        // FileProvider URI is used; its authority must match a declared provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                this,
                packageName + ".provider", File(path)
            )

        } else {
            uri = Uri.fromFile(File(path))

        }
        return uri
    }

    fun onBack(view: View)
    {
        // The null check and reset make stopTransfer run at most once across both back paths.
        if (httpServerUtils!=null)
        {
            httpServerUtils!!.stopTransfer()
            httpServerUtils = null
        }
        finish()
    }

    override fun onBackPressed() {


        if (httpServerUtils!=null)
        {
            httpServerUtils!!.stopTransfer()
            httpServerUtils = null
        }
        finish()
    }
    fun onSetClick(view: View)
    {

    }
}
