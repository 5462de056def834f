// Stand-in for GifView (com.cunoraz.gifview, not served): a plain View that shows nothing.
package com.cunoraz.gifview.library

import android.content.Context
import android.util.AttributeSet
import android.view.View

class GifView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
