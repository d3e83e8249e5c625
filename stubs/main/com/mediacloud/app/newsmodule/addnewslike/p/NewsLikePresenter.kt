// Stand-in for the SDK's like presenter: the badge's liked state, and the like action on the server.
package com.mediacloud.app.newsmodule.addnewslike.p

import android.content.Context
import android.widget.TextView
import com.mediacloud.app.assembly.views.LikeBadgeView
import com.mediacloud.app.model.news.ArticleItem
import com.mediacloud.app.newsmodule.fragment.baoliao.api.SpiderCmsApi
import com.mediacloud.app.newsmodule.fragment.baoliao.api.then
import com.mediacloud.app.user.model.UserInfo

class NewsLikePresenter(val context: Context, val likeBadge: LikeBadgeView) {
    val addLikeDataInvoke = SpiderCmsApi.getSpiderCmsApi(context)

    fun setIsSupport(support: Boolean) {
        likeBadge.isSelected = support
    }

    companion object {
        /**
         * Wires the badge: a tap by a signed-in user toggles the like on the server and the badge follows;
         * on a like, liked gets the new count.
         */
        fun initLikes(
            api: SpiderCmsApi, likeBadge: LikeBadgeView, badgeText: TextView, articleItem: ArticleItem?,
            context: Context, type: Int, showCount: Boolean, liked: (Int) -> Unit
        ) {
            likeBadge.likeAction = {
                if (UserInfo.isLogin(context)) {
                    api.like(articleItem?.id ?: 0, UserInfo.getUserInfo(context).userid).then {
                        if (it != null) {
                            likeBadge.isSelected = it["liked"].asBoolean
                            if (showCount) badgeText.text = it["count"].asString
                            if (likeBadge.isSelected) liked(it["count"].asInt)
                        }
                    }
                }
            }
        }
    }
}
