// Stand-in for MediaFacer (com.CodeBoy:MediaFacer, not served): entry point to the picture query.
package com.CodeBoy.MediaFacer

import android.content.Context

object MediaFacer {
    fun withPictureContex(context: Context): PictureGet = PictureGet(context)
}
