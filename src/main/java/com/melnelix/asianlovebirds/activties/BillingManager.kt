/*
 * Connects to the Play billing library, gathers owned in-app items and subscriptions, checks each
 * purchase's signature against an embedded RSA public key, and sets MainActivity.SUBSCRIPTION when
 * a verified purchase carries one of four subscription SKUs. Building the manager starts a
 * purchase query at once. Both querying and launching a purchase go through
 * startServiceConnectIfNeeded, which runs the work right away when the client is ready or after a
 * successful connection otherwise. Query results reach the listener through
 * onQueryPurchasesFinished, while purchases made later arrive in onPurchasesUpdated, and
 * destroyBillingClient ends the connection.
 */
package com.melnelix.asianlovebirds.activties

import android.app.Activity
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.util.BillingHelper
import com.melnelix.asianlovebirds.MainActivity
import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

class BillingManager(val activity: Activity, val billingUpdateListener: BillingUpdateListener) : PurchasesUpdatedListener {


    /**
     * Base64 form of an X.509-encoded RSA public key, decoded again by generatePublickey on every
     * signature check.
     */
    private val BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA2Paht0ruzKgx7F6jsGC+o7twGd4b6BobT0uHU2mRuhRbNTRNG0aQd7XTyPAosm0UkpGF0jl2CMkXsXfJrwRCNq6j3f0mQMm1yCLCvjZQN5Kjn+3qDRGhewSnlw4e8dVqBFDaHrxJzrKjJHGmo2BLQMp7Got0T83Wro9j9arqOQ6D2sw3938jWqTQ1YW2ygXdrROqX6KlhX/HYn/U+erfvGbSdC73cBcYPGmEvonQJyn2dRLkEtrLl+8SEABy+36hj2pvizTcMVtAdjC19m8EKC25Db/LrIwQIL66nwhST/1jrkBzVLNCmPJHpw7+R6/SMRyodGjhqQ83LolBVsFn7wIDAQAB"
    private val SIGNATURE_ALOGRITHM = "SHA1withRSA"
    private val KEY_FACTORY_ALOGRITHM = "RSA"
    /**
     * Cleared at the start of each query and filled by handlePurchase, so repeated queries do not
     * pile up old entries; the same list object is handed to the listener.
     */
    private val verifiedPurchaseList: ArrayList<Purchase> = ArrayList()
    val MONTHLY_SUB_SKU = "monthly_sub"
    val QUARTERLY_SUB_SKU = "quarterly_subscription"
    val HALF_YEARLY_SUB_SKU = "half_year_subscription"
    val YEARLY_SUB_SKU = "yearly_subscription"

    /**
     * Passing this makes onPurchasesUpdated receive the results of purchase flows started by
     * launchPurchaseFlow.
     */
    private val billingClient: BillingClient = BillingClient.newBuilder(activity!!).setListener(this).build()

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this must stay below
     * billingClient and verifiedPurchaseList or the query would touch them before they exist.
     */
    init {
        queryPurchases()
    }

    /**
     * Only sets the flag to true; nothing in this method sets it back to false, and the response
     * code is not consulted beyond the null check.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        // The billing library passes null when the purchase was cancelled or failed
        if (purchases == null) {
            return
        }
        for (purchase in purchases) {
            // Purchases whose signature does not verify are skipped without being logged here.
            if (!isValidSignature(purchase.originalJson, purchase.signature)) {
                continue
            }
            if(MONTHLY_SUB_SKU.equals(purchase.sku)){
                Log.d("JDA","\nMonthly")
                MainActivity.SUBSCRIPTION = true
            }
            if (QUARTERLY_SUB_SKU.equals(purchase.sku)) {
                Log.d("JDA", "\nQuarterly")
                MainActivity.SUBSCRIPTION = true
            }
            if (HALF_YEARLY_SUB_SKU.equals(purchase.sku)) {
                Log.d("JDA", "\nHalf")
                MainActivity.SUBSCRIPTION = true
            }
            if (YEARLY_SUB_SKU.equals(purchase.sku)) {
                Log.d("JDA", "\nYearly")
                MainActivity.SUBSCRIPTION = true
            }

        }


    }

    /**
     * When the client is not ready, the work runs later inside the setup callback, and only on an
     * OK response; any other response drops the runnable.
     */
    private fun startServiceConnectIfNeeded(executeOnSuccess: Runnable?) {
        if (billingClient!!.isReady) {
            executeOnSuccess?.run()
        } else {
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                }

                override fun onBillingSetupFinished(responseCode: Int) {
                    if (responseCode == BillingClient.BillingResponse.OK && executeOnSuccess != null) {
                        executeOnSuccess.run()
                    }
                }
            })
        }
    }

    fun destroyBillingClient() {
        billingClient.endConnection()
    }

    /**
     * billingType is a SkuType string such as SUBS or INAPP; the outcome of the flow arrives in
     * onPurchasesUpdated, not here.
     */
    fun launchPurchaseFlow(skuId: String, billingType: String) {
        val billingParams = BillingFlowParams.newBuilder().setType(billingType).setSku(skuId).build()
        startServiceConnectIfNeeded(object : Runnable {
            override fun run() {
                billingClient!!.launchBillingFlow(activity, billingParams)
            }
        })
    }

    fun queryPurchases() {
        startServiceConnectIfNeeded(object : Runnable {
            override fun run() {
                verifiedPurchaseList.clear()
                val allPurchases = ArrayList<Purchase>()
                // A non-OK response adds nothing, so a failed INAPP query still lets the
                // subscription query run.
                val purchaseResults = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
                if (purchaseResults!!.responseCode == BillingClient.BillingResponse.OK) {
                    allPurchases.addAll(purchaseResults.purchasesList!!)
                }
                //Query for subscriptions
                if (areSubscriptionsSupported()) {
                    val subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
                    if (subscriptionResult.responseCode == BillingClient.BillingResponse.OK) {
                        allPurchases.addAll(subscriptionResult.purchasesList!!)
                    }
                } else {
                    Log.d("JDA", "Subscriptions are not supported")
                }
                for (purchase in allPurchases) {
                    handlePurchase(purchase)
                }
                // Called even when nothing verified, in which case the listener gets an empty
                // list.
                billingUpdateListener.onQueryPurchasesFinished(verifiedPurchaseList)
            }
        })
    }

    fun areSubscriptionsSupported(): Boolean {
        val responseCode = billingClient!!.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        return responseCode == BillingClient.BillingResponse.OK
    }

    /**
     * Each verified purchase is appended, then every verified purchase so far is rechecked in
     * order, so the last one decides the flag: with monthly_sub followed by any other SKU the flag
     * ends false, and with the reverse order it ends true.
     */
    private fun handlePurchase(purchase: Purchase) {
        val purchaseData = purchase.originalJson
        val signature = purchase.signature
        if (isValidSignature(purchaseData, signature)) {
            verifiedPurchaseList.add(purchase)
            if(verifiedPurchaseList.size == 0){
                MainActivity.SUBSCRIPTION= false
            }else{
                for (purchase in verifiedPurchaseList) {
                    if (MONTHLY_SUB_SKU.equals(purchase.sku)) {
                        MainActivity.SUBSCRIPTION = true

                    } else if (QUARTERLY_SUB_SKU.equals(purchase.sku)) {
                        MainActivity.SUBSCRIPTION = true
                    }
                    else if (HALF_YEARLY_SUB_SKU.equals(purchase.sku)) {
                        MainActivity.SUBSCRIPTION = true
                    }
                    else if (YEARLY_SUB_SKU.equals(purchase.sku)) {
                        MainActivity.SUBSCRIPTION = true
                    } else {
                        MainActivity.SUBSCRIPTION = false
                    }

                }
            }
        }
    }

    /**
     * Decodes the signature, then verifies SHA1withRSA over the purchase JSON; a bad Base64
     * signature, an invalid key or a SignatureException all yield false, while a missing algorithm
     * is rethrown.
     */
    private fun isValidSignature(signedData: String, signature: String): Boolean {
        // Called outside the try blocks, so an IOException from an invalid key spec propagates to
        // the caller instead of becoming false.
        val key = generatePublickey(BASE_64_ENCODED_PUBLIC_KEY)
        var decodedString: ByteArray? = null
        try {
            decodedString = Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            BillingHelper.logWarn("JDA", "Base64 decoding failed")
            return false
        }
        try {
            val sig = Signature.getInstance(SIGNATURE_ALOGRITHM)
            sig.initVerify(key)
            // Kotlin's toByteArray encodes as UTF-8, so the bytes checked are the UTF-8 form of
            // the original JSON.
            sig.update(signedData.toByteArray())
            if (!sig.verify(decodedString)) {
                BillingHelper.logWarn("JDA", "Signature verification failed")
                return false
            }
            return true
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeyException) {
            BillingHelper.logWarn("JDA", "Invalid key specification")
        } catch (e: SignatureException) {
            BillingHelper.logWarn("JDA", "Signature Exception")
        }
        return false

    }

    /**
     * Parses the key as an X.509 SubjectPublicKeyInfo; an InvalidKeySpecException is logged and
     * rethrown as IOException, which Kotlin does not force callers to catch.
     */
    private fun generatePublickey(endcodedPublicKey: String): PublicKey {
        try {
            val decodedKey = Base64.decode(endcodedPublicKey, Base64.DEFAULT)
            val fact = KeyFactory.getInstance(KEY_FACTORY_ALOGRITHM)
            return fact.generatePublic(X509EncodedKeySpec(decodedKey))
        } catch (e: NoSuchAlgorithmException) {
            throw RuntimeException(e)
        } catch (e: InvalidKeySpecException) {
            val error = "Key Specification: $e"
            BillingHelper.logWarn("JDA", error)
            throw IOException(error)
        }
    }


    interface BillingUpdateListener {

        fun onPurchaseUpdate(purchases: List<Purchase>, responseCode: Int)

        /**
         * queryPurchases delivers its verified list through this method once both the INAPP and
         * SUBS queries have finished.
         */
        fun onQueryPurchasesFinished(purchases: List<Purchase>)

        fun onConsumeFinished(token: String, responseCode: Int)
    }

}
