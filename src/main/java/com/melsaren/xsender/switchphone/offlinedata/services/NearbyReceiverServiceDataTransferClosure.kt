/*
 * Retrofit callback that only logs. On success it logs the first line of the response body. On
 * failure it logs the error message.
 */
package com.melsaren.xsender.switchphone.offlinedata.services

import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class NearbyReceiverServiceDataTransferClosure : Callback<Response> {

    override fun success(result: Response, response: Response) {
        try {
            val reader = BufferedReader(InputStreamReader(result.body.`in`()))
            // An empty body makes readLine return null. Assigning that to a non-null String
            // throws, and the catch below handles it.
            val line: String = reader.readLine()
            Log.d("TAG", "success NearbyRecevie: $line")
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

    }

    override fun failure(error: RetrofitError) {
        Log.d("TAG", "failure NearbyReceive: " + error.message)
    }
}
