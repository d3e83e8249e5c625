// Stand-in for the app's global config: the server config, read once for the running app from the settings
// in res/values.
package com.mediacloud.app.reslib.enums

import android.content.Context
import androidx.core.content.ContextCompat
import com.mediacloud.app.newsmodule.R
import com.mediacloud.app.reslib.config.NewsDetailStyleConfig

object AppFactoryGlobalConfig {
    private var info: ServerAppConfigInfo? = null

    fun getAppServerConfigInfo(context: Context): ServerAppConfigInfo {
        val app = context.applicationContext
        if (info?.app !== app) {
            info = ServerAppConfigInfo(app)
        }
        return info!!
    }

    class ServerAppConfigInfo(val app: Context) {
        val mainColor = ContextCompat.getColor(app, R.color.main_color)
        val newsDetailConfig = NewsDetailStyleConfig(app)
    }
}
