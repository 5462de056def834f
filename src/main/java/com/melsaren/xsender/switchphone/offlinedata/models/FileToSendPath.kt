/*
 * Mutable, serializable entry of the send list; path starts empty and progress at 0.
 */
package com.melsaren.xsender.switchphone.offlinedata.models

import java.io.Serializable

class FileToSendPath : Serializable {
    var path: String = ""
    var name: String? = null
    var type: String? = null
    var icon: Int = 0
    var progress: Int = 0
}
