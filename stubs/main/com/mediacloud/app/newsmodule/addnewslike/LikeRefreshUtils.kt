// Stand-in: asks the server whether this user likes the article and its like count, and shows both.
package com.mediacloud.app.newsmodule.addnewslike

import android.content.Context
import android.view.View
import com.mediacloud.app.assembly.views.LikeBadgeView
import com.mediacloud.app.newsmodule.addnewslike.p.NewsLikePresenter
import com.mediacloud.app.newsmodule.fragment.baoliao.api.then
import com.mediacloud.app.user.model.UserInfo

object LikeRefreshUtils {
    fun getLikeStatus2(context: Context, articleId: Long, presenter: NewsLikePresenter, type: Int, view: View) {
        presenter.addLikeDataInvoke.likeStatus(articleId, UserInfo.getUserInfo(context).userid).then {
            if (it != null) {
                presenter.setIsSupport(it["liked"].asBoolean)
                (view as LikeBadgeView).getBadgeTextView().text = it["count"].asString
            }
        }
    }
}
