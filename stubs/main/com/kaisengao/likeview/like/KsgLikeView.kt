// Stand-in for the like-effect view: addFavor() floats one of the given images up from the bottom and fades
// it out.
package com.kaisengao.likeview.like

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

class KsgLikeView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val images = mutableListOf<Int>()

    fun addLikeImages(vararg res: Int) {
        images.addAll(res.asList())
    }

    fun addFavor() {
        val image = ImageView(context)
        image.setImageResource(images.random())
        addView(image, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        image.animate().translationY(-height.toFloat()).alpha(0f).setDuration(2000)
            .withEndAction { removeView(image) }.start()
    }
}
