// Stand-in for the SDK's drawable and image-loading helpers.
package com.mediacloud.app.assembly.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

object Utility {
    fun tintDrawable(color: Int, drawable: Drawable?): Drawable? =
        drawable?.let { DrawableCompat.wrap(it.mutate()).apply { DrawableCompat.setTint(this, color) } }
}

/** Loads url with Glide; the listener gets the image, or the failure (the placeholder shows meanwhile). */
fun otherLoad(context: Context, url: String?, placeholder: Drawable?, listener: RequestListener<Drawable>) {
    Glide.with(context).load(url).placeholder(placeholder).listener(listener).into(object : CustomTarget<Drawable>() {
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {}
        override fun onLoadCleared(placeholder: Drawable?) {}
    })
}
