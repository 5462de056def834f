// Stand-in for FacebookExtractor's result (facebookurlextractor, not served): the video link found and its file name.
package com.ashudevs.facebookurlextractor

class FacebookFile(val filename: String, val url: String)
