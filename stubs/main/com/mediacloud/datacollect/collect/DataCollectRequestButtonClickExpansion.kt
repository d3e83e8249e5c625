// Stand-in for the data-collection SDK: logs each event under the tag "DataCollect".
package com.mediacloud.datacollect.collect

import android.util.Log

object DataCollectRequestButtonClickExpansion {
    fun operateLike(page: String, like: Int, contId: String?, contName: String?, nickname: String?, userid: String?) {
        Log.i("DataCollect", "like $page $like $contId $contName $nickname $userid")
    }

    fun operateComment(
        page: String, type: Int, catalogId: String?, articleId: String?, content: String?, nickname: String?,
        contId: String?, userid: String?, contName: String?
    ) {
        Log.i("DataCollect", "comment $page $type $catalogId $articleId $content $nickname $contId $userid $contName")
    }
}
