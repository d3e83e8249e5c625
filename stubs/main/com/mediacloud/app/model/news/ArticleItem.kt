// Stand-in for the SDK's article, as the server sends it: the fields in use. isSupport: this user likes it.
package com.mediacloud.app.model.news

class ArticleItem {
    var id: Long = 0
    var catalogId: Int = 0
    var title: String? = null
    var likeCount: Int = 0
    var isSupport: Boolean = false
}
