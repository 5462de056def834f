// Stand-in for LowCostVideo's XModel (not served): one video link found on the page.
package com.htetznaing.lowcostvideo.Model

class XModel(var url: String)
