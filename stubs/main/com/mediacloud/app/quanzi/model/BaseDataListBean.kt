// Stand-in for the CMS's paged list reply: state 200 on success, one page of records, and whether an older
// page is left.
package com.mediacloud.app.quanzi.model

import com.google.gson.annotations.SerializedName

class BaseDataListBean<T> {
    var state = 0
    var data = Page<T>()

    class Page<T> {
        var pageRecords: List<T> = emptyList()

        @SerializedName("hasNextPage")
        var isHasNextPage = false
    }
}
