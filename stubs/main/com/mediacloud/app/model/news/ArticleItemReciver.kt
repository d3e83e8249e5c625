// Stand-in for the SDK's article-detail reply: state false for an unknown article.
package com.mediacloud.app.model.news

class ArticleItemReciver {
    var state = false
    var articleItem: ArticleItem? = null
}
