// Stand-in for the comment box: an input and a send button; sending publishes the comment on the server for
// articleItem, then tells the comment listener and onCommentPublishListener.
package com.mediacloud.app.newsmodule.view

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Toast
import com.mediacloud.app.model.news.ArticleItem
import com.mediacloud.app.newsmodule.fragment.baoliao.api.SpiderCmsApi
import com.mediacloud.app.newsmodule.fragment.baoliao.api.then
import com.mediacloud.app.user.model.UserInfo

class CommentPopupWindow(val activity: Activity) : PopupWindow(activity) {
    var articleItem: ArticleItem? = null
    var onCommentPublishListener: OnCommentPublishListener? = null
    private var commentListener: OnCommentListener? = null
    private val input = EditText(activity)

    init {
        val send = Button(activity)
        send.text = "发送"
        send.setOnClickListener { publish() }
        val bar = LinearLayout(activity)
        bar.setBackgroundColor(Color.WHITE)
        bar.addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(send)
        contentView = bar
        width = ViewGroup.LayoutParams.MATCH_PARENT
        isFocusable = true
    }

    fun setOnCommentListener(listener: OnCommentListener) {
        commentListener = listener
    }

    fun show(anchor: View) {
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0)
    }

    private fun publish() {
        val content = input.text.toString()
        if (content.isBlank()) return
        val user = UserInfo.getUserInfo(activity)
        val id = articleItem?.id?.toString()
        SpiderCmsApi.getSpiderCmsApi(activity).publishComment(id, user.userid, user.nickname, content).then {
            if (it?.get("state")?.asInt != 200) {
                Toast.makeText(activity, "评论发送失败", Toast.LENGTH_SHORT).show()
                return@then
            }
            commentListener?.onComment(content, id, articleItem?.title)
            onCommentPublishListener?.onComment(content)
            input.setText("")
            dismiss()
        }
    }

    fun interface OnCommentListener {
        fun onComment(content: String?, contId: String?, contName: String?)
    }

    interface OnCommentPublishListener {
        fun onComment(content: String?)
    }
}
