/*
 * Describes one file entry by name, path, size, type, integer thumbnail and modification text,
 * with mutable selection.
 */
package com.melsaren.xsender.switchphone.offlinedata.models

data class AllOtherDataModel(
    val name: String,
    val path: String,
    val size : Long,
    val type : String,
    val thumbnail : Int,
    val lastModified : String,
    var isSelectedFile: Boolean,
)
