// Stand-in for the Play billing library (com.android.billingclient, 1.x API): a purchase as the store
// reports it, its JSON and the store's signature over that JSON.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {

    val sku: String = JSONObject(originalJson).optString("productId")

    class PurchasesResult(val responseCode: Int, val purchasesList: List<Purchase>?)
}
