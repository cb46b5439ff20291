/*
 * Shows at most one toast from this object at a time. Null or blank text and a null context are
 * ignored, and an earlier toast still on screen is cancelled before the new one shows. The
 * synchronized methods keep show and cancel from racing over the shared field.
 */
package com.solvenix.common.util

import android.content.Context
import android.widget.Toast

object ToastUtils {
    private var toast: Toast? = null

    @JvmStatic
    fun showLong(context: Context?, content: String?) {
        if (content == null || context == null || content.isBlank())
            return

        showToast(context, content, Toast.LENGTH_LONG)
    }

    @JvmStatic
    fun showShort(context: Context?, content: String?) {
        if (content == null || context == null || content.isBlank())
            return

        showToast(context, content, Toast.LENGTH_SHORT)
    }

    @Synchronized
    private fun showToast(context: Context?, content: String?, duration: Int) {
        if (content == null || context == null || content.isBlank())
            return

        if (toast != null) {
            toast?.cancel()
        }

        toast = Toast.makeText(context.applicationContext, content, duration)
        toast?.show()
    }

    @Synchronized
    fun cancel() {
        toast?.cancel()
        toast = null
    }
}
