// Stand-in for the app's signed-in user, kept in its SharedPreferences "user" (keys userid, nickname):
// signed out until something stores a user there. Sign-in itself is not rebuilt.
package com.mediacloud.app.user.model

import android.content.Context

class UserInfo {
    var userid: String? = null
    var nickname: String? = null

    fun isLogin() = !userid.isNullOrEmpty()

    companion object {
        fun getUserInfo(context: Context): UserInfo {
            val prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE)
            return UserInfo().apply {
                userid = prefs.getString("userid", null)
                nickname = prefs.getString("nickname", null)
            }
        }

        fun isLogin(context: Context) = getUserInfo(context).isLogin()
    }
}
