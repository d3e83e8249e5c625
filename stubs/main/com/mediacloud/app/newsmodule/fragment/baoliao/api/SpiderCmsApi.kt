// Stand-in for the CMS's Retrofit API: the comment list that the fragment asks for, and the calls that
// the other stand-ins make. The server behind it is stubs/server's CmsServer, at the cms_base_url setting.
package com.mediacloud.app.newsmodule.fragment.baoliao.api

import android.content.Context
import androidx.core.content.ContextCompat
import com.gardavia.socket.mod.MSG_Comment
import com.google.gson.JsonObject
import com.mediacloud.app.model.news.ArticleItemReciver
import com.mediacloud.app.newsmodule.R
import com.mediacloud.app.quanzi.model.BaseDataListBean
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface SpiderCmsApi {
    @POST("comment/list")
    fun getCommentList(@Body body: RequestBody, @Header("tenantId") tenantId: String): Call<BaseDataListBean<MSG_Comment>>

    @POST("comment/publish")
    fun publishComment(
        @Query("relaId") articleId: String?, @Query("userid") userid: String?,
        @Query("nickname") nickname: String?, @Query("content") content: String
    ): Call<JsonObject>

    @GET("article")
    fun getArticle(@Query("id") id: String, @Query("userid") userid: String?): Call<ArticleItemReciver>

    @GET("like")
    fun likeStatus(@Query("id") id: Long, @Query("userid") userid: String?): Call<JsonObject>

    @POST("like")
    fun like(@Query("id") id: Long, @Query("userid") userid: String?): Call<JsonObject>

    @GET("collect")
    fun collectStatus(@Query("id") id: Long, @Query("userid") userid: String?): Call<JsonObject>

    @POST("collect")
    fun collect(@Query("id") id: Long, @Query("userid") userid: String?): Call<JsonObject>

    @POST("redpack/rob")
    fun robRedPackage(@Query("scene_code") sceneCode: String?, @Query("userid") userid: String?): Call<JsonObject>

    companion object {
        private var last: SpiderCmsApi? = null
        private var lastApp: Context? = null

        /** Built once for the running app, so every call shares one HTTP client; replies come on the main thread. */
        fun getSpiderCmsApi(context: Context): SpiderCmsApi {
            val app = context.applicationContext
            if (lastApp !== app) {
                last = Retrofit.Builder()
                    .baseUrl(app.getString(R.string.cms_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(ContextCompat.getMainExecutor(app))
                    .build().create(SpiderCmsApi::class.java)
                lastApp = app
            }
            return last!!
        }

        /** The API that the app built last, for the callers that hold no context. */
        fun getSpiderCmsApi(): SpiderCmsApi = last!!
    }
}

/** Enqueues the call; done gets the body, or null for a failed call or a non-2xx reply. */
fun <T> Call<T>.then(done: (T?) -> Unit) = enqueue(object : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) = done(response.body())
    override fun onFailure(call: Call<T>, t: Throwable) = done(null)
})
