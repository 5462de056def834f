/*
 * Holds one app's name, package, APK size and path, plus a mutable selection flag.
 */
package com.melsaren.xsender.switchphone.offlinedata.models

data class AllApps(
    var name: String,
    var packageName: String,
    var apkSize: Long,
    var appPath: String,
    var isSelectedFile: Boolean,
    val lastModified : String,

    )
