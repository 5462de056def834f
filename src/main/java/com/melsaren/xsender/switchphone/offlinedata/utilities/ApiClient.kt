/*
 * Builds a new Retrofit proxy for ApiInterface on every property read, using the endpoint from a
 * system property or a default.
 */
package com.melsaren.xsender.switchphone.offlinedata.utilities

import retrofit.RestAdapter

class ApiClient {
    val apiClient: ApiInterface
        get() {
            val retrofit = RestAdapter.Builder()
                .setEndpoint(System.getProperty("xsender.api.url", "https://api.example"))
                .build()
            return retrofit.create(ApiInterface::class.java)
        }
}
