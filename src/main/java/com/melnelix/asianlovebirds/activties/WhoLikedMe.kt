/*
 * Shows the users who liked the signed-in user, skipping blocked ones, and opens a user's details
 * on tap. onCreate attaches the adapter to the recycler view and keeps a value listener on the
 * user's liked-me node. Each time that node changes, the list is rebuilt: every liker's profile is
 * fetched with a one-shot read, and each profile that is not blocked gets its own row. onDestroy
 * detaches the long-lived listener from the same reference.
 */
package com.melnelix.asianlovebirds.activties

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import com.melnelix.asianlovebirds.MainActivity
import com.melnelix.asianlovebirds.R
import com.melnelix.asianlovebirds.model.User
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

class WhoLikedMe: AppCompatActivity() {
    /**
     * The outer listener clears this adapter and the profile callbacks add to it, so rows appear
     * in the order the profile replies arrive, not the order of the liked-me children.
     */
    val adapter = GroupAdapter<ViewHolder>()
    val mContext = this
    /**
     * Set in onCreate and read in onDestroy, so onDestroy relies on onCreate having assigned it.
     */
    private lateinit var likedMeRef: DatabaseReference
    private lateinit var likedMeListener: ValueEventListener


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_who_liked_me)
        supportActionBar?.title = "Who has Liked You"


        //this is the uid of the current user
        val uid = FirebaseAuth.getInstance().uid

        // this is the recyclerView
        findViewById<RecyclerView>(R.id.liked_me_recycler).adapter = adapter
        findViewById<RecyclerView>(R.id.liked_me_recycler).addItemDecoration(
            DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        )

        // This listener stays registered until the activity is destroyed. It runs again on every
        // change under the node and re-reads every child each time into a cleared list.
        likedMeRef = FirebaseDatabase.getInstance().getReference("/liked-me/$uid")
        likedMeListener = likedMeRef
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    adapter.clear()

                    //each child key is the id of a user who liked the current user
                    for (child in dataSnapshot.children) {
                        // The liker's id builds the profile path, so for key "abc" the read goes
                        // to /users/abc.
                        val key = child.key.toString()
                        FirebaseDatabase.getInstance().getReference("/users/$key")
                            .addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onDataChange(dataSnapshot: DataSnapshot) {
                                    val profileId = dataSnapshot.key
                                    val user = dataSnapshot.getValue<User>(User::class.java)
                                    // A missing profile is skipped. Only an active value of exactly
                                    // "BLOCKED" hides the row.
                                    val isBlocked = user?.active?.contentEquals("BLOCKED") ?: return

                                    if (!isBlocked){
                                    // user is non-null here because the elvis above returns on
                                    // null. profileId is the profile node's key, which is the same
                                    // id as the liked-me child.
                                    adapter.add(LikedMe(user!!, profileId!!))
                                    // The click listener covers the whole adapter, so each added
                                    // row replaces it with an identical one that takes everything
                                    // from the tapped item.
                                    adapter.setOnItemClickListener { item, view ->

                                        val likedMeItem = item as LikedMe

                                        val intent = Intent(view.context, UserDetailsActivity::class.java)
                                        intent.putExtra(MainActivity.USER_KEY, likedMeItem.user)
                                        intent.putExtra(MainActivity.PROFILE_ID, likedMeItem.ProfileId)
                                        startActivity(intent)
                                    }}
                                }

                                override fun onCancelled(databaseError: DatabaseError) {

                                }
                            })
                    }


                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            })


    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops further database changes from rebuilding the list after the activity is gone.
        likedMeRef.removeEventListener(likedMeListener)
    }

}
