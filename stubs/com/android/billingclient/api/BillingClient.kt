// Stand-in for the Play billing library (com.android.billingclient, 1.x API): only the members this
// app calls. No store can be reached here, so it always answers unpaid: no purchase is owned and a
// purchase flow completes nothing.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.util.Log

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {

    object BillingResponse {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object FeatureType {
        const val SUBSCRIPTIONS = "subscriptions"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun build() = BillingClient(listener!!)
    }

    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResponse.OK)
    }

    fun endConnection() {
        isReady = false
    }

    fun isFeatureSupported(feature: String) = BillingResponse.OK

    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(BillingResponse.OK, emptyList())

    /** Nothing is bought: the listener hears that the flow ended without a purchase. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        Log.i("BillingClient", "launchBillingFlow ${params.type} ${params.sku}")
        purchasesUpdatedListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null)
        return BillingResponse.OK
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
