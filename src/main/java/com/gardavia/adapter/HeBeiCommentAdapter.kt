/*
 * Holds the room's rows in data and draws each one with the same hebei_comment_item layout, split
 * into two view types. setHistory inserts pages of older comments just below a leading tip row, so
 * that row stays on top. Other code can also read data and change it directly.
 */
package com.gardavia.adapter

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gardavia.socket.mod.MSG_Comment
import com.mediacloud.app.newsmodule.R

/**
 * The comment list: tip rows (isTip) in the tip style, comment rows as "nickname: content".
 */
class HeBeiCommentAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val data: MutableList<MSG_Comment> = mutableListOf()

    /**
     * One page of comments from the server, oldest first. Page 1 and every older page go right under
     * the tip row, so older history stands above what is shown.
     */
    fun setHistory(page: Int, list: List<MSG_Comment>?) {
        // An empty or null page changes nothing and sends no notify call.
        if (list.isNullOrEmpty()) {
            return
        }
        // Example: with [tip, c1..c10], a page of 3 goes in at index 1, giving [tip, p1, p2, p3,
        // c1..c10]. Without a tip row it goes in at 0. Every page therefore lands above all rows
        // shown so far.
        val at = if (data.isNotEmpty() && data[0].isTip) 1 else 0
        data.addAll(at, list)
        notifyItemRangeInserted(at, list.size)
    }

    override fun getItemViewType(position: Int): Int = if (data[position].isTip) TIP else COMMENT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.hebei_comment_item, parent, false)
        // Colors are set once, when the holder is created. RecyclerView reuses a holder only for
        // the same view type, so a tip-colored view is never bound as a comment row.
        if (viewType == TIP) {
            view.setBackgroundColor(Color.parseColor("#FFF3E0"))
            (view as TextView).setTextColor(Color.parseColor("#E65100"))
        }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val comment = data[position]
        // Relies on the root of hebei_comment_item being a TextView; otherwise this cast throws
        // ClassCastException.
        val textView = holder.itemView as TextView
        if (comment.isTip) {
            textView.text = comment.content
            return
        }
        val name = "${comment.nickname ?: ""}: "
        val text = SpannableString(name + (comment.content ?: ""))
        // Only the "nickname: " prefix is blue. With a null nickname the prefix is just ": ", so
        // the span covers those 2 characters.
        text.setSpan(ForegroundColorSpan(Color.parseColor("#1E88E5")), 0, name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = text
    }

    override fun getItemCount(): Int = data.size

    companion object {
        const val TIP = 0
        const val COMMENT = 1
    }
}
