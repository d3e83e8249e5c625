// Stand-in for the SDK's collect control: this user's collect state of the article, kept on the server.
package com.mediacloud.app.newsmodule.utils

import android.content.Context
import android.view.View
import com.mediacloud.app.model.news.ArticleItem
import com.mediacloud.app.newsmodule.fragment.baoliao.api.SpiderCmsApi
import com.mediacloud.app.newsmodule.fragment.baoliao.api.then
import com.mediacloud.app.user.model.UserInfo

class CollectionController(
    val context: Context, anchor: View?, val articleItem: ArticleItem?, val listener: CollectStatusListener
) {
    private val api = SpiderCmsApi.getSpiderCmsApi(context)

    fun checkCollection() {
        api.collectStatus(articleItem?.id ?: 0, UserInfo.getUserInfo(context).userid)
            .then { it?.let { listener.onCollectionStatus(it["collected"].asBoolean) } }
    }

    /** Toggles the collect state; signed out, asks for sign-in. */
    fun collection() {
        if (!UserInfo.isLogin(context)) {
            LoginUtils.invokeLogin(context)
            listener.onCollectionErr("not signed in")
            return
        }
        api.collect(articleItem?.id ?: 0, UserInfo.getUserInfo(context).userid).then {
            if (it == null) listener.onCollectionErr("request failed") else listener.onCollectionOk(it["collected"].asBoolean, null)
        }
    }

    interface CollectStatusListener {
        fun onCollectionStatus(isCollected: Boolean)
        fun onCollectionOk(isCollected: Boolean, msg: String?)
        fun onCollectionErr(msg: String?)
    }
}
