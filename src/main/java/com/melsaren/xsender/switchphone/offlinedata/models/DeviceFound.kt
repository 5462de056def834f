/*
 * Pairs a found device's name with a mutable integer progress value.
 */
package com.melsaren.xsender.switchphone.offlinedata.models

data class DeviceFound(
    val deviceName:String,
    var progress:Int,
)
