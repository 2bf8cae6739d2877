/*
 * Drives the subscription screen against the billing stub, which owns no purchase and cancels
 * every flow, and checks that MainActivity.SUBSCRIPTION stays or turns false, also when purchases
 * fail verification.
 */
package com.melnelix.asianlovebirds

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.melnelix.asianlovebirds.activties.BillingManager
import com.melnelix.asianlovebirds.activties.SubScription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

class SubscriptionTest : AppCase() {

    @Test
    fun eachButtonStartsThePurchaseFlowForItsOwnSkuAndTheAppStaysUnpaid() {
        menu(launch(MainActivity::class.java), R.id.main_menu_subscription)
        // started() hands over the Intent the menu item fired, so the screen opens as the app
        // would open it.
        val screen = launch(SubScription::class.java, started())
        val flows = listOf(R.id.monthly_btn, R.id.quarterly_btn, R.id.half_btn, R.id.yearly_btn).map {
            click(screen, it)
            // The stub logs each flow under the BillingClient tag, so the newest entry names the
            // type and SKU of this click.
            ShadowLog.getLogsForTag("BillingClient").last().msg
        }
        assertEquals(listOf("monthly_sub", "quarterly_subscription", "half_year_subscription", "yearly_subscription")
            .map { "launchBillingFlow subs $it" }, flows)
        assertFalse(MainActivity.SUBSCRIPTION)
    }

    @Test
    fun startAndResumeSetTheChatGateFromTheOwnedPurchases() {
        // Starting from true shows that setup itself clears the flag from the empty purchase list.
        MainActivity.SUBSCRIPTION = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertFalse(MainActivity.SUBSCRIPTION)
        MainActivity.SUBSCRIPTION = true
        main.pause().resume()
        assertFalse(MainActivity.SUBSCRIPTION)
    }

    @Test
    fun subscriptionsWhoseSignatureDoesNotVerifyAreIgnored() {
        val main = launch(MainActivity::class.java)
        val json = """{"productId":"monthly_sub"}"""
        BillingManager(main, main).onPurchasesUpdated(BillingClient.BillingResponse.OK,
            mutableListOf(Purchase(json, "AAAA"), Purchase(json, "not base64!")))
        assertFalse(MainActivity.SUBSCRIPTION)
    }
}
