// Stand-in for the server config's news-detail style, read from the settings in res/values: the bottom-bar
// buttons shown and the configured icon URLs (empty: the built-in drawables).
package com.mediacloud.app.reslib.config

import android.content.Context
import com.mediacloud.app.newsmodule.R

class NewsDetailStyleConfig(context: Context) {
    val linkedHashSet = LinkedHashSet(context.resources.getStringArray(R.array.news_detail_buttons).asList())
    val showIcon = ShowIcon(context)

    class ShowIcon(context: Context) {
        var collection_button_on_icon: String? = context.getString(R.string.collection_button_on_icon)
        var collection_button_un_icon: String? = context.getString(R.string.collection_button_un_icon)
        var share_button_un_icon: String? = context.getString(R.string.share_button_un_icon)
    }
}
