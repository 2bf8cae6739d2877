// Stand-in for the Play billing library (com.android.billingclient, 1.x API): purchase flow parameters.
package com.android.billingclient.api

class BillingFlowParams private constructor(val type: String?, val sku: String?) {

    class Builder internal constructor() {
        private var type: String? = null
        private var sku: String? = null

        fun setType(type: String) = apply { this.type = type }

        fun setSku(sku: String) = apply { this.sku = sku }

        fun build() = BillingFlowParams(type, sku)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
