// Stand-in for the Play billing library (com.android.billingclient.util): its warning log.
package com.android.billingclient.util

import android.util.Log

object BillingHelper {
    @JvmStatic
    fun logWarn(tag: String, msg: String) {
        Log.w(tag, msg)
    }
}
