/*
 * Holds four text fields for one entry: rank, mbss, name and userprofile.
 */
package com.melsaren.xsender.switchphone.offlinedata.models

data class DataTransferModel(
    val rank: String, val mbss: String, val name: String, val userprofile: String
)
