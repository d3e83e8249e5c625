// Stand-in for the like button with its count badge; selected (red count) while this user likes the
// article. A tap tells the button-click listener, then runs the like action that NewsLikePresenter wires.
package com.mediacloud.app.assembly.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.mediacloud.app.model.news.ArticleItem

class LikeBadgeView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val badge = TextView(context)
    private var articleItem: ArticleItem? = null
    private var buttonClickLike: ButtonClickLike? = null
    var likeAction: (() -> Unit)? = null

    init {
        val states = arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf())
        badge.setTextColor(ColorStateList(states, intArrayOf(Color.parseColor("#E53935"), Color.DKGRAY)))
        addView(badge)
        setOnClickListener {
            buttonClickLike?.onClick(!isSelected, articleItem?.id?.toString(), articleItem?.title)
            likeAction?.invoke()
        }
    }

    fun showBadgeText(show: Boolean) {
        badge.visibility = if (show) VISIBLE else GONE
    }

    fun getBadgeTextView(): TextView = badge

    fun setArticleItem(item: ArticleItem?) {
        articleItem = item
    }

    fun setLikeNum(item: ArticleItem?) {
        badge.text = (item?.likeCount ?: 0).toString()
    }

    fun setmButtonClickLike(listener: ButtonClickLike) {
        buttonClickLike = listener
    }

    fun interface ButtonClickLike {
        fun onClick(isLike: Boolean, contId: String?, contName: String?)
    }
}
