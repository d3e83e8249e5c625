// Stand-in for the app's share panel: opens the system share sheet.
package com.mediacloud.app.newsmodule.utils.share

import android.content.Context
import android.content.Intent
import android.view.View

class ShareWrap(val context: Context, showReport: Boolean, showCopy: Boolean) {
    fun show(anchor: View) {
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain"), null))
    }
}
