/*
 * Holds a registration response as an error flag, message text and id string.
 */
package com.melsaren.xsender.switchphone.offlinedata.models

data class UserRegModel(
    val error:Boolean,
    val message : String,
    val id : String

)
