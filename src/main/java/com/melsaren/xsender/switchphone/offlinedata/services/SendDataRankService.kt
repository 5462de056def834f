/*
 * Background IntentService that reports sent files. It reads the list of files from the
 * "nearbyList" extra, counts them and sums their byte lengths. It reports both totals through
 * ApiClient's dataTransfer when the connection check passes and a Firebase user is signed in.
 * onHandleIntent sets sizeSend and sizeFile before dataTransfer reads them. The reply callback
 * only logs.
 */
package com.melsaren.xsender.switchphone.offlinedata.services

import android.app.IntentService
import android.content.Intent
import android.os.StrictMode
import android.util.Log

import com.google.firebase.auth.FirebaseAuth
import com.melsaren.xsender.switchphone.offlinedata.models.FileToSendPath
import com.melsaren.xsender.switchphone.offlinedata.utilities.ApiClient
import com.melsaren.xsender.switchphone.offlinedata.utilities.InternetConnection
import com.melsaren.xsender.switchphone.offlinedata.utilities.SharedPreferenceUtils

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.ArrayList

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class SendDataRankService : IntentService("SendDataRankService") {

    /**
     * Replaced on each handled intent; it holds the paths that were sent.
     */
    var mPathsList: ArrayList<FileToSendPath>? = null
    private var sizeFile: Long = 0
    private var sizeSend: Int = 0

    override fun onHandleIntent(intent: Intent?) {
        // Permits disk and network work on this thread without StrictMode complaints.
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder()
                .permitAll().build()
        )

        Log.d("TAG", "onHandleIntent: ")
        // The extra must be an ArrayList of FileToSendPath. A null intent or a missing or wrong
        // extra throws here.
        mPathsList = intent!!.getSerializableExtra("nearbyList") as ArrayList<FileToSendPath>


        sizeSend = mPathsList!!.size
        // Cleared per intent, since the same instance may process several queued intents.
        sizeFile = 0
        // File.length returns 0 for a missing path. Paths of 1000 bytes, 500 bytes and a missing
        // file give sizeSend 3 and sizeFile 1500.
        for (path in mPathsList!!) {
            sizeFile += File(path.path).length()
        }
        val internetConnection = InternetConnection()
        if (internetConnection.checkConnection(applicationContext!!) && isSignedIn) {
            dataTransfer()
        }
    }

    private fun dataTransfer() {
        // The send count goes in the second argument and "0" in the third, the opposite of
        // ReceiveDataRankService. A missing "uid" preference throws.
        ApiClient().apiClient
                .dataTransfer(
                        SharedPreferenceUtils.getStringData(applicationContext!!, "uid")!!,
                        sizeSend.toString(),
                        "0",
                        "1",
                        sizeFile.toString(),
                        object : Callback<Response> {
                            override fun success(result: Response, response: Response) {
                                try {
                                    val reader = BufferedReader(InputStreamReader(result.body.`in`()))
                                    val line: String = reader.readLine()
                                    Log.d("TAG", "success NearbySend: $line")
                                } catch (exception: Exception) {
                                    exception.printStackTrace()
                                }

                            }

                            override fun failure(error: RetrofitError) {
                                Log.d("TAG", "failure NearbySend: " + error.message)
                            }
                        })
    }

    /**
     * Evaluated fresh on each read from the current Firebase user.
     */
    private val isSignedIn: Boolean
        get() = FirebaseAuth.getInstance().currentUser != null
}
