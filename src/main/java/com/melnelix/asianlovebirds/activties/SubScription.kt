/*
 * Shows four subscription buttons and sends each tap to a BillingManager, which reports results
 * back through the listener callbacks implemented here. The manager is created in onCreate, used
 * by startPurchaseFlow and released in onDestroy, so purchase flows can only start between those
 * calls. Purchase updates write the shared static MainActivity.SUBSCRIPTION flag.
 */
package com.melnelix.asianlovebirds.activties

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.melnelix.asianlovebirds.MainActivity
import com.melnelix.asianlovebirds.R

class SubScription : AppCompatActivity() , BillingManager.BillingUpdateListener {

    /**
     * Null until onCreate runs; the ?. calls below then do nothing rather than throw.
     */
    private var billingManager: BillingManager? = null

    /**
     * These product IDs are passed to launchPurchaseFlow and also compared against purchase.sku in
     * onPurchaseUpdate, so a change here affects both places.
     */
    val MONTHLY_SUB_SKU = "monthly_sub"
    val QUARTERLY_SUB_SKU = "quarterly_subscription"
    val HALF_YEARLY_SUB_SKU = "half_year_subscription"
    val YEARLY_SUB_SKU = "yearly_subscription"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        supportActionBar?.title = "Subscriptions"

        billingManager = BillingManager(this, this)

        findViewById<Button>(R.id.monthly_btn).setOnClickListener(View.OnClickListener {
            startPurchaseFlow(MONTHLY_SUB_SKU, BillingClient.SkuType.SUBS)
        })
        findViewById<Button>(R.id.quarterly_btn).setOnClickListener(View.OnClickListener {
            startPurchaseFlow(QUARTERLY_SUB_SKU, BillingClient.SkuType.SUBS)
        })
        findViewById<Button>(R.id.half_btn).setOnClickListener(View.OnClickListener {
            startPurchaseFlow(HALF_YEARLY_SUB_SKU, BillingClient.SkuType.SUBS)
        })
        findViewById<Button>(R.id.yearly_btn).setOnClickListener(View.OnClickListener {
            startPurchaseFlow(YEARLY_SUB_SKU, BillingClient.SkuType.SUBS)
        })
    }

    fun startPurchaseFlow(skuID: String, skuType: String) {

        billingManager?.launchPurchaseFlow(skuID, skuType)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing client tied to this activity so it is not kept after the screen is
        // gone.
        billingManager?.destroyBillingClient()
    }

    override fun onPurchaseUpdate(purchases: List<Purchase>, responseCode: Int) {
        // Each purchase overwrites the flag, so the last one in the list decides: [monthly,
        // unknown] ends false, [unknown, yearly] ends true, and an empty list leaves it unchanged.
        for (purchase in purchases) {
            if (MONTHLY_SUB_SKU == purchase.sku) {
                MainActivity.SUBSCRIPTION = true

            } else if (QUARTERLY_SUB_SKU == purchase.sku) {
                MainActivity.SUBSCRIPTION = true

            } else if (HALF_YEARLY_SUB_SKU == purchase.sku) {
                MainActivity.SUBSCRIPTION = true

            } else if (YEARLY_SUB_SKU == purchase.sku) {
                MainActivity.SUBSCRIPTION = true

            } else {
                MainActivity.SUBSCRIPTION = false
            }
        }
    }

    override fun onConsumeFinished(token: String, responseCode: Int) {
    }

    override fun onQueryPurchasesFinished(purchases: List<Purchase>) {
        Log.d("JDA", "Now in query for on finish - Subscription")
    }

    private fun displayMsgForPurchaseCheck(pucrhase : Purchase){

    }
}
