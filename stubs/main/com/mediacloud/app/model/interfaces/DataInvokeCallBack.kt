// Stand-in for the SDK's request callback.
package com.mediacloud.app.model.interfaces

interface DataInvokeCallBack<T> {
    fun success(data: T)
    fun fault(data: Any?)
}
