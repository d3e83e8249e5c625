// Stand-in for the app's sign-in, which is not rebuilt here: it only tells the user to sign in.
package com.mediacloud.app.newsmodule.utils

import android.content.Context
import android.widget.Toast

object LoginUtils {
    fun invokeLogin(context: Context) {
        Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
    }
}
