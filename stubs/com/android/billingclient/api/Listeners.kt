// Stand-in for the Play billing library (com.android.billingclient, 1.x API): its listener types.
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(responseCode: Int)

    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?)
}
