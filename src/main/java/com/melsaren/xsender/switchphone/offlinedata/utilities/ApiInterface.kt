/*
 * Declares the Retrofit calls to the backend: three form-encoded POSTs and one GET, each returning
 * nothing and reporting through its Callback, with paths resolved against the endpoint set in
 * ApiClient.
 */
package com.melsaren.xsender.switchphone.offlinedata.utilities

import com.melsaren.xsender.switchphone.offlinedata.models.DataTransferModel
import com.melsaren.xsender.switchphone.offlinedata.models.UserRegModel
import retrofit.Callback
import retrofit.client.Response
import retrofit.http.Field
import retrofit.http.FormUrlEncoded
import retrofit.http.GET
import retrofit.http.POST

interface ApiInterface {
    @FormUrlEncoded
    @POST("/user_reg.php")
    fun insertUser(
        @Field("name") name: String?,
        @Field("email") email: String?,
        @Field("userprofile") userProfile: String?,
        callback: Callback<UserRegModel>?
    )

    /**
     * Each argument is sent as a form field under the given name, and the raw Response callback
     * leaves reading the body to the caller.
     */
    @FormUrlEncoded
    @POST("/add_transfer.php")
    fun dataTransfer(
        @Field("uid") uid: String?,
        @Field("sent") sent: String?,
        @Field("receive") receive: String?,
        @Field("people") people: String?,
        @Field("mbss") mbss: String?,
        callback: Callback<Response>?
    )

    @FormUrlEncoded
    @POST("/fetch_data_by_uid.php")
    fun fetchDataById(@Field("uid") uid: String?, callback: Callback<Response>?)


    /**
     * The ranking list is requested with no parameters and is delivered as parsed
     * DataTransferModel entries.
     */
    @GET("/rank_sending.php")
    fun rankList(callback: Callback<ArrayList<DataTransferModel>>?)
}
