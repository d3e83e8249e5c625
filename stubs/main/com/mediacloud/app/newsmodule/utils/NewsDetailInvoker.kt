// Stand-in for the SDK's article-detail request: asks the server and hands the reply to the callback
// (fault for a failed call).
package com.mediacloud.app.newsmodule.utils

import com.mediacloud.app.model.interfaces.DataInvokeCallBack
import com.mediacloud.app.model.news.ArticleItemReciver
import com.mediacloud.app.newsmodule.fragment.baoliao.api.SpiderCmsApi
import com.mediacloud.app.newsmodule.fragment.baoliao.api.then

class NewsDetailInvoker(val callback: DataInvokeCallBack<ArticleItemReciver?>) {
    fun getArticleById(id: String, userid: String?, extra: String?) = getArticle(id, userid)

    fun getArticleByIdWithUid(id: String, extra: String?, userid: String?) = getArticle(id, userid)

    private fun getArticle(id: String, userid: String?) = SpiderCmsApi.getSpiderCmsApi().getArticle(id, userid)
        .then { if (it != null) callback.success(it) else callback.fault(null) }
}
