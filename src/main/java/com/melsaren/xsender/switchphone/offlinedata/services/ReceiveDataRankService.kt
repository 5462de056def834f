/*
 * Background IntentService that reports received files. It lists the folder named by the
 * "pathService" preference under external storage, counts its entries and sums their byte lengths.
 * It reports both totals through ApiClient's dataTransfer when the connection check passes and a
 * Firebase user is signed in. onHandleIntent fills sizeReceive and sizeFile before dataTransfer
 * reads them, so that order must hold. The reply callback only logs.
 */
package com.melsaren.xsender.switchphone.offlinedata.services

import android.app.IntentService
import android.content.Intent
import android.os.Environment
import android.os.StrictMode
import android.util.Log

import com.google.firebase.auth.FirebaseAuth
import com.melsaren.xsender.switchphone.offlinedata.utilities.ApiClient
import com.melsaren.xsender.switchphone.offlinedata.utilities.InternetConnection
import com.melsaren.xsender.switchphone.offlinedata.utilities.SharedPreferenceUtils

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class ReceiveDataRankService : IntentService("ReceiveDataRankService") {

    private var sizeReceive: Int = 0
    private var sizeFile: Long = 0
    private var path: String? = null

    override fun onHandleIntent(intent: Intent?) {
        // Lifts StrictMode thread checks so the disk and network work on this thread is not
        // flagged.
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder()
                .permitAll().build()
        )

        Log.d("TAG", "onHandleIntent: ")
        // For a preference value of "Inbox", this gives external storage root + "/Inbox/".
        path = Environment.getExternalStorageDirectory()
            .toString() + File.separator + SharedPreferenceUtils.getStringData(
                applicationContext!!, "pathService"
            )+"/"

        val directory = File(path!!)
        // no folder, nothing received to report
        val files = directory.listFiles() ?: return

        this.sizeReceive = files.size
        // Reset per intent, because one service instance can handle several queued intents and
        // would otherwise carry earlier totals.
        sizeFile = 0
        // For two entries of 100 and 250 bytes, sizeReceive is 2 and sizeFile is 350. Subfolders
        // count as entries too.
        for (i in files.indices) {
            Log.d("TAG", "onHandleIntent: " + files[i].length())
            sizeFile += files[i].length()
        }
        val internetConnection = InternetConnection()
        // If either check fails, nothing is reported for this intent and no retry is scheduled.
        if (internetConnection.checkConnection(applicationContext!!) && isSignedIn) {
            dataTransfer()
        }

    }

    private fun dataTransfer() {
        // SendDataRankService puts its count in the second argument and "0" in the third; this
        // call reverses that, filling the third with sizeReceive. A missing "uid" preference
        // throws here.
        ApiClient().apiClient
            .dataTransfer(
                SharedPreferenceUtils.getStringData(applicationContext!!, "uid")!!,
                "0",
                sizeReceive.toString(),
                "1",
                sizeFile.toString(),
                object : Callback<Response> {
                    override fun success(result: Response, response: Response) {
                        try {
                            val reader = BufferedReader(InputStreamReader(result.body.`in`()))
                            val line: String = reader.readLine()
                            Log.d("TAG", "success NearbyRecevie: $line")
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                        }


                    }

                    override fun failure(error: RetrofitError) {
                        Log.d("TAG", "failure NearbyReceive: " + error.message)
                    }
                })
    }

    /**
     * Checked on each access, so it reflects the Firebase sign-in state at the moment of the call.
     */
    private val isSignedIn: Boolean
        get() = FirebaseAuth.getInstance().currentUser != null
}
