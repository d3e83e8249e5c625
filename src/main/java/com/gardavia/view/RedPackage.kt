/*
 * Keeps at most one popup and one countdown alive. show() dismisses any open popup before
 * inflating hebei_red_package_pop, and downTime cancels the running timer before starting a new
 * one. openRed either shows the time left or wires the button to robRedPackage. A state of 200
 * closes the packet popup, reports the amount through updateImage and opens openResult. Any other
 * reply keeps the packet popup open with the server's message. Both listeners are optional and set
 * by the caller.
 */
package com.gardavia.view

import android.content.Context
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupWindow
import android.widget.TextView
import com.gardavia.socket.mod.MSG_RedPackage
import com.mediacloud.app.newsmodule.R
import com.mediacloud.app.newsmodule.fragment.baoliao.api.SpiderCmsApi
import com.mediacloud.app.newsmodule.fragment.baoliao.api.then
import com.mediacloud.app.user.model.UserInfo

/**
 * The red packet's countdown and popups: the packet itself (opened by a grab from the server) and the
 * amount won.
 */
class RedPackage {
    var updateImage: onRobListener? = null
    var updateTimeListener: OnTimeDownListener? = null
    var countDownTimer: CountDownTimer? = null
    private var popupWindow: PopupWindow? = null

    /** (Re)starts the countdown of ms: the time left goes to updateTimeListener each second. */
    fun downTime(ms: Long) {
        // Without this cancel, a replaced timer would keep ticking into updateTime and later call
        // finishDown for a countdown that is no longer current.
        countDownTimer?.cancel()
        countDownTimer = object : CountDownTimer(ms, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                updateTimeListener?.updateTime(format(millisUntilFinished))
            }

            override fun onFinish() {
                updateTimeListener?.finishDown()
            }
        }.start()
    }

    /** While ms > 0 the packet tells how long is left; at 0 its button grabs it for the signed-in user. */
    fun openRed(context: Context, anchor: View, ms: Long, msg: MSG_RedPackage) {
        val view = show(context, anchor)
        val text = view.findViewById<TextView>(R.id.tv_red_msg)
        val open = view.findViewById<Button>(R.id.btn_red_open)
        // A packet that has not opened yet gets a disabled button with no click listener, so this
        // popup cannot start a grab.
        if (ms > 0) {
            text.text = "红包 ${format(ms)} 后开抢"
            open.isEnabled = false
            return
        }
        text.text = "红包来了"
        open.setOnClickListener {
            // Disabled at the tap, so a second tap cannot send a second grab while the first reply
            // is pending.
            open.isEnabled = false
            // The then callback runs on the main thread, so the views below can be changed
            // directly.
            SpiderCmsApi.getSpiderCmsApi(context)
                .robRedPackage(msg.scene_code, UserInfo.getUserInfo(context).userid).then { body ->
                    if (body?.get("state")?.asInt == 200) {
                        // Reached only when the body exists and its state is 200. A null body or
                        // any other state goes to the else branch.
                        val money = body.get("money").asDouble
                        updateImage?.updateRobImage(money)
                        closePopWindow()
                        openResult(context, anchor, money)
                    } else {
                        text.text = body?.get("message")?.asString ?: "网络异常，请重试"
                        // Turned back on only when the call failed or the reply was not 2xx (body
                        // null), so a network failure can be retried. A refusal such as "红包已被抢完"
                        // leaves the button off.
                        open.isEnabled = body == null
                    }
                }
        }
    }

    fun openResult(context: Context, anchor: View, money: Double) {
        val view = show(context, anchor)
        view.findViewById<TextView>(R.id.tv_red_msg).text = String.format("恭喜获得 %.2f 元", money)
        val close = view.findViewById<Button>(R.id.btn_red_open)
        close.text = "关闭"
        close.setOnClickListener { closePopWindow() }
    }

    fun closePopWindow() {
        popupWindow?.dismiss()
        popupWindow = null
    }

    private fun show(context: Context, anchor: View): View {
        closePopWindow()
        val view = LayoutInflater.from(context).inflate(R.layout.hebei_red_package_pop, null)
        val size = ViewGroup.LayoutParams.WRAP_CONTENT
        // The focusable flag lets the popup take touches and key events, so Back dismisses it.
        popupWindow = PopupWindow(view, size, size, true).apply { showAtLocation(anchor, Gravity.CENTER, 0, 0) }
        return view
    }

    private fun format(ms: Long): String {
        // Rounds up to whole seconds: 4001 ms shows 00:05 and 1 ms shows 00:01, never 00:00 while
        // time is left. Minutes are not capped at 59, so 3600000 ms gives 60:00.
        val seconds = (ms + 999) / 1000
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }

    interface onRobListener {
        fun updateRobImage(money: Double)
    }

    interface OnTimeDownListener {
        fun updateTime(time: String?)
        fun finishDown()
    }
}
