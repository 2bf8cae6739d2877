/*
 * Shows a list of user profiles read from the Firebase Realtime Database path "/users" and routes
 * the user to the liked, chat, profile, filter and subscription screens. fetchAllUsers keeps a
 * live listener on that path; each change refills userMap through the filter settings held in the
 * companion object, and refreshList rebuilds the Groupie adapter from userMap. BillingManager is
 * built in onCreate with this activity as its listener, so purchase checks in onCreate and
 * onResume report back through the callbacks below, which set the shared SUBSCRIPTION flag that
 * the chat button reads. onDestroy tears down both the billing client and the database listener.
 */
package com.melnelix.asianlovebirds

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.util.Log
import android.view.Menu
import android.view.MenuItem

import com.android.billingclient.api.Purchase
import com.melnelix.asianlovebirds.activties.BillingManager
import com.melnelix.asianlovebirds.activties.RegisterActivity
import com.melnelix.asianlovebirds.model.User
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), BillingManager.BillingUpdateListener {

    // Created in onCreate before the first CheckSubscriptionState call, which throws if this is
    // still null.
    private var billingManager: BillingManager? = null
    // Kept so onDestroy can detach the same listener that fetchAllUsers attached.
    private var usersListener: ValueEventListener? = null

    // Product ids compared against purchase.sku in both billing callbacks; a purchase with any
    // other id does not count as a subscription.
    val MONTHLY_SUB_SKU = "monthly_sub"
    val QUARTERLY_SUB_SKU = "quarterly_subscription"
    val HALF_YEARLY_SUB_SKU = "half_year_subscription"
    val YEARLY_SUB_SKU = "yearly_subscription"

    // Users that passed filtering, keyed by their database child key; refreshList draws the list
    // from this map alone.
    val userMap = HashMap<String,User>()

    // When no user is signed in, uid is null and toString turns it into the text "null".
    var mUID: String = ""

    val userMapFiltered = HashMap<String,User>()
    // Written by the filter in onDataChange for each user and read just after; when FILTER is
    // false it is not reassigned and keeps its earlier value.
    var ToInclude = true


    val adapter = GroupAdapter<ViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        recycler_view_full.adapter = adapter

        recycler_view_full.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // Read once here; the liked and chat buttons read the uid again when clicked, so a later
        // sign-in or sign-out is seen there.
        mUID = FirebaseAuth.getInstance().uid.toString()

        // Must come before CheckSubscriptionState, which throws a NullPointerException when
        // billingManager is null.
        billingManager = BillingManager(this, this)
        CheckSubscriptionState()


        supportActionBar?.title = "Asian Love Birds"

        fetchAllUsers()


        web_page_btn.setOnClickListener {

            val intent = Intent(this, com.melnelix.asianlovebirds.activties.WebSiteLinks::class.java)
            startActivity(intent)

        } //end of web page clicked


        // Login is checked at click time; without a uid a non-cancelable dialog offers the
        // register screen instead.
        my_liked_btn.setOnClickListener {
            val uid = FirebaseAuth.getInstance().uid
            if (uid == null) {

                val builder = AlertDialog.Builder(this)
                builder.setMessage("You need to have an active Account and be logged in to view your liked list")
                    .setCancelable(false)
                    .setPositiveButton("Register Now / Login") { _, _ ->
                        openRegisterLogon()
                    }
                    .setNegativeButton("Cancel") { dialog, id -> dialog.cancel() }
                val alert = builder.create()
                alert.setTitle("Active Account Required")
                alert.setIcon(R.mipmap.ic_launcher)
                alert.show()


            } else {
                val intent = Intent(this, com.melnelix.asianlovebirds.activties.LikedList::class.java)
                startActivity(intent)
            }
        }//.end of my liked me

        like_me_btn.setOnClickListener {
            val intent = Intent(this, com.melnelix.asianlovebirds.activties.WhoLikedMe::class.java)
            startActivity(intent)
        } //end of like me

        // in here you need to check if they are subscribed or not

        chat_btn.setOnClickListener {

            // Subscription is checked before login, so a signed-out user without a subscription
            // sees the subscribe dialog first.
            if (!SUBSCRIPTION) {


                val builder = AlertDialog.Builder(this)
                builder.setMessage("You need to be subscribed to be able to chat")
                    .setCancelable(false)
                    .setPositiveButton("Subscribe Now") { _, _ ->
                        OpenSubscription()
                    }
                    .setNegativeButton("Cancel") { dialog, id -> dialog.cancel() }
                val alert = builder.create()
                alert.setTitle("Subscription required Required")
                alert.setIcon(R.mipmap.ic_launcher)
                alert.show()


            } else

                if (FirebaseAuth.getInstance().uid == null) {

                val builder = AlertDialog.Builder(this)
                builder.setMessage("You need to have an active Account and be logged in to view your liked list")
                    .setCancelable(false)
                    .setPositiveButton("Register Now / Login") { _, _ ->
                        openRegisterLogon()
                    }
                    .setNegativeButton("Cancel") { dialog, id -> dialog.cancel() }
                val alert = builder.create()
                alert.setTitle("Active Account Required")
                alert.setIcon(R.mipmap.ic_launcher)
                alert.show()


            } else {
                val intent = Intent(this, com.melnelix.asianlovebirds.chat_files.ActiveConversations::class.java)
                startActivity(intent)
            }
        } //end of chat me
    }

    override fun onResume() {
        super.onResume()
        // Redraws from userMap as it stands; new filter settings take effect only when the
        // database listener fires again and rebuilds userMap.
        refreshList()
        // Purchases are checked again on every resume, so a subscription bought on another screen
        // updates SUBSCRIPTION here.
        CheckSubscriptionState()
    }

    // Clears the adapter, then adds one UserItem per userMap entry; map iteration order decides
    // the row order.
    private fun refreshList() {
        adapter.clear()
        for ((key, value) in userMap) {
            adapter.add(UserItem(value, key))
            // Set inside the loop, so each entry replaces the previous listener with one of
            // identical behaviour; a click passes the tapped user object and its key to the
            // details screen.
            adapter.setOnItemClickListener { item, view ->
                val userItem = item as UserItem
                val intent = Intent(view.context, com.melnelix.asianlovebirds.activties.UserDetailsActivity::class.java)
                intent.putExtra(USER_KEY, userItem.user)
                intent.putExtra(PROFILE_ID, userItem.uid)
                startActivity(intent)
            }

        }//end of for loop
    } // end of refresh list

    // Filters userMap into userMapFiltered, where "NR" in COUNTRY or SEX means no restriction,
    // then adds the filtered entries to the adapter.
    private fun refreshListOLD() {
        for ((key, value ) in userMap) {
            val maxAge = MAX_AGE
            val minAge = MIN_AGE
            Log.d("JDA", "user name = " + value.name)
            if (FILTER) {
                Log.d("JDA", "In the has list - filter required")

                // filter required lets see if any need to be added
                var maxAgeINT = 0
                var minAgeINT = 0
                if (!minAge.contains("NR")) {
                    minAgeINT = Integer.parseInt(minAge)
                }
                if (!maxAge.contains("NR")) {
                    maxAgeINT = Integer.parseInt(maxAge)
                }


                // Parses each user's age text; a non-numeric age makes parseInt throw.
                val personAgeINT = Integer.parseInt(value.age)
                // lets see if they fall within our set criteria
                var tobeAdded = true
                // Country passes when COUNTRY contains "NR" or contains the user's country, e.g.
                // COUNTRY "Japan" with user country "Japan" keeps tobeAdded true.
                if (COUNTRY.contains( "NR")) {
                    tobeAdded = true // no country filter
                } else {
                    if (COUNTRY.contains(value.country)) {
                        tobeAdded = true
                    } else {
                        tobeAdded = false
                    }
                }

                // The sex check keeps tobeAdded true only if the country check already passed, so
                // a country mismatch always excludes the user.
                if (SEX.contains("NR") && tobeAdded) {
                    tobeAdded = true
                } else {
                    if (value.sex.contains(SEX) && tobeAdded) {
                        tobeAdded = true
                    } else {
                        tobeAdded = false
                    }

                }


                Log.d("JDA", "\nto be included - $tobeAdded")
                Log.d("JDA", "\n " + value.name + " " + value.sex)

                if (tobeAdded) {
                    userMapFiltered[key] = value
                }


            } else {
                userMapFiltered[key] = value
            }
            recycler_view_full.adapter = adapter
        }

        // now we need to go through the list and add
        for ((key, value ) in userMapFiltered) {
            adapter.add(UserItem(value, key))
            adapter.setOnItemClickListener { item, view ->
                val userItem = item as UserItem
                val intent = Intent(view.context, com.melnelix.asianlovebirds.activties.UserDetailsActivity::class.java)
                intent.putExtra(USER_KEY, userItem.user)
                intent.putExtra(PROFILE_ID, userItem.uid)
                startActivity(intent)
            }

        }//end of for loop

        recycler_view_full.adapter = adapter

    }

    // Asks the billing manager for current purchases; this activity is its listener, so the
    // billing callbacks below update SUBSCRIPTION.
    private fun CheckSubscriptionState() {
        if (billingManager == null) {
            throw NullPointerException()
        } else {

            billingManager!!.queryPurchases()
        }
    }

    // Attaches a persistent listener, so onDataChange runs with the whole "/users" snapshot on
    // attach and again on every change under it.
    fun fetchAllUsers() {

        val ref = FirebaseDatabase.getInstance().getReference("/users")
        adapter.clear()

        usersListener = ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) {
                val unlist = p0.children
                // Starts each snapshot from an empty map and empty adapter so removed or newly
                // filtered-out users disappear.
                userMap.clear()
                refreshList()

                for (pp in unlist) {

                    val user = pp.getValue(User::class.java)
                    // The child key is used as the profile id passed on to the details screen.
                    val uid = pp.key.toString()

                    if (user != null) {

                        // Users whose active field equals "BLOCKED" are skipped entirely, with or
                        // without a filter.
                        if (!user.active.contentEquals("BLOCKED")) {
                            if (FILTER) {
                                // need to filter out on sex and country first, then on age
                                if (!SEX.contains("Any") && user.sex != SEX
                                    || !COUNTRY.contains("Any") && user.country != COUNTRY) {
                                    ToInclude = false
                                } else {
                                    // now age
                                    val minAge = MIN_AGE.toInt()
                                    // Both bounds are parsed with toInt, which throws on text that
                                    // is not a number.
                                    val maxAge = MAX_AGE.toInt()
                                    val theAge = user.age.toInt()
                                    // The bounds are inclusive: with min 20 and max 30, age 20
                                    // passes as 20 > 19, age 30 passes as 30 < 31, and 31 fails.
                                    if (theAge > (minAge - 1) && theAge < (maxAge + 1)) {
                                        ToInclude = true
                                    } else {
                                        ToInclude = false
                                    }
                                }


                            }



                            if (ToInclude) {
                                userMap.put(uid, user)
                                // Rebuilds the whole adapter after each added user, so the list
                                // grows row by row while the snapshot is read.
                                refreshList()

                            }

                        }

                    }


                }// end of for loop

            } // end of on data change

            override fun onCancelled(p0: DatabaseError) {

            }


        }) // end of value event listener

    }

    private fun ValidUserLogin() {

        FirebaseAuth.getInstance().uid

    } // end of check if valid user logged in
    // The new-task and clear-task flags make RegisterActivity the only activity in its task, so
    // back does not return here.
    internal fun openRegisterLogon() {
        Log.d("JDA", "now open Register activity")
        val intent = Intent(this, RegisterActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.mainmenu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {


        when (item?.itemId) {
            R.id.view_profile -> {
                val intent = Intent(this, com.melnelix.asianlovebirds.activties.MyProfile::class.java)
                startActivity(intent)


            }

            R.id.main_menu_logo -> {

                // Signs out and opens the register screen without clearing the task, unlike
                // openRegisterLogon.
                FirebaseAuth.getInstance().signOut()
                val intent = Intent(this, RegisterActivity::class.java)
                startActivity(intent)

            }

            R.id.main_menu_subscription -> {
                val intent = Intent(this, com.melnelix.asianlovebirds.activties.SubScription::class.java)
                startActivity(intent)

            }

            R.id.main_menu_filter -> {
                val intent = Intent(this, SetFilters::class.java)
                startActivity(intent)

            }


        }
        // Every handled item still falls through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    // Functions for subscriptions


    internal fun OpenSubscription() {
        val intent = Intent(this, com.melnelix.asianlovebirds.activties.SubScription::class.java)
        startActivity(intent)

    }

    // Does nothing when billingManager is null.
    fun startPurchaseFlow(skuID: String, skuType: String) {
        if (billingManager != null) {
            // Launching our billing flow, passing our skuID and SkuType constant
            billingManager!!.launchPurchaseFlow(skuID, skuType)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (billingManager != null) {
            // Destroy the billingClient before ending.
            billingManager!!.destroyBillingClient()
        }
        // usersListener is set by fetchAllUsers during onCreate; the listener is removed from a
        // fresh reference to the same "/users" path.
        FirebaseDatabase.getInstance().getReference("/users").removeEventListener(usersListener!!)
    }

    // Only ever sets SUBSCRIPTION to true; a purchase with an unknown id leaves the flag as it
    // was.
    override fun onPurchaseUpdate(purchases: List<Purchase>, responseCode: Int) {

        for (purchase in purchases) {
            if (MONTHLY_SUB_SKU == purchase.sku) {
                SUBSCRIPTION = true
            }
            if (QUARTERLY_SUB_SKU == purchase.sku) {
                SUBSCRIPTION = true
            }
            if (HALF_YEARLY_SUB_SKU == purchase.sku) {
                SUBSCRIPTION = true
            }
            if (YEARLY_SUB_SKU == purchase.sku) {
                SUBSCRIPTION = true
            }
        }

    }

    override fun onConsumeFinished(token: String, responseCode: Int) {
        TODO("not implemented")
    }

    // An empty list clears the flag; otherwise each purchase overwrites it in turn, so the last
    // one decides, e.g. [monthly_sub, another id] ends false while [another id, monthly_sub] ends
    // true.
    override fun onQueryPurchasesFinished(purchases: List<Purchase>) {

        if (purchases.size == 0) {
            SUBSCRIPTION = false
        } else {
            for (purchase in purchases) {
                if (MONTHLY_SUB_SKU == purchase.sku) {
                    Log.d("JDA", "\nMonthly")
                    SUBSCRIPTION = true

                } else if (QUARTERLY_SUB_SKU == purchase.sku) {
                    Log.d("JDA", "\nQuarterly")
                    SUBSCRIPTION = true

                } else if (HALF_YEARLY_SUB_SKU == purchase.sku) {
                    Log.d("JDA", "\nHalf")
                    SUBSCRIPTION = true

                } else if (YEARLY_SUB_SKU == purchase.sku) {
                    Log.d("JDA", "\nYearly")
                    SUBSCRIPTION = true

                } else {
                    SUBSCRIPTION = false

                }
            }
        }

    }

    private fun displayMsgForPurchaseCheck(pucrhase: Purchase) {
    }

    // These values live in the companion object, so they are shared by every instance of this
    // activity and keep their values across recreations while the process lives.
    companion object {

        val TAG = "FullListActivity"
        /**
         * Intent extra names used when opening UserDetailsActivity.
         */
        val USER_KEY = "USER_KEY"
        val PROFILE_ID = "PROFILE_ID"
        val PROFILE_NICKNAME = "PROFILE_NICKNAME"
        val PROFILE_IMAGE = "PROFILE_IMAGE"
        val CURRENT_USER_ID = "CURRENT_USER_ID"

        /**
         * Read by the user filter in onDataChange and by refreshListOLD; the age bounds start as
         * "NR".
         */
        var FILTER = false
        var COUNTRY = "ANY"
        var SEX = "ANY"
        var ORIENTATION = "ANY"
        var MIN_AGE = "NR"
        var MAX_AGE = "NR"

        /**
         * Set only by the billing callbacks and read by the chat button.
         */
        var SUBSCRIPTION = false
    }


}
