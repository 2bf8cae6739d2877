/*
 * Lists the profiles the signed-in user has liked, using the Realtime Database. A listener on
 * /liked-list/<uid> stays attached and rebuilds the list on every change. For each key under that
 * node it reads /users/<key> once and adds a likedItem row for it. Tapping a row opens
 * ChatActivity when MainActivity.SUBSCRIPTION is true; otherwise it shows a dialog that leads to
 * SubScription. onCreate keeps the reference and listener in fields so that onDestroy can detach
 * them.
 */
package com.melnelix.asianlovebirds.activties

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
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
import kotlinx.android.synthetic.main.activity_liked_list.*

class LikedList : AppCompatActivity() {

    // Holds the rows. The outer listener clears it, and each per-profile reply adds one row, so
    // rows appear in the order the replies arrive rather than the order of the liked list.
    val adapter = GroupAdapter<ViewHolder>()
    // Inside the anonymous listener objects `this` is the listener, so the dialog builder uses
    // this activity reference as its Context.
    val mContext = this@LikedList
    // Set in onCreate before anything reads it; onDestroy needs it to remove likedListener.
    private lateinit var likedRef: DatabaseReference
    private lateinit var likedListener: ValueEventListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liked_list)

        supportActionBar?.title = "Your Liked List - Tap to Chat"

        val mAuth = FirebaseAuth.getInstance()
        // This can be null when no one is signed in; it is used both in the liked-list path and as
        // the CURRENT_USER_ID extra.
        val currentUserId = mAuth.uid
        recycler_view_liked.adapter = adapter
        recycler_view_liked.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        val ref = FirebaseDatabase.getInstance().getReference("/liked-list/$currentUserId")
        likedRef = ref

        // This listener stays attached until the activity is destroyed, so onDataChange runs once
        // with the current list and again, into a cleared list, on every later change to it.
        likedListener = ref.addValueEventListener(object : ValueEventListener {
            // A cancelled read changes nothing, so the list keeps whatever rows it already has.
            override fun onCancelled(databaseError: DatabaseError) {
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                adapter.clear()
                dataSnapshot.children.forEach {
                    // Only the child's key is used, as the liked profile id; the value stored
                    // under it is ignored.
                    val profileId = it.key.toString()
                    val ref2 = FirebaseDatabase.getInstance().getReference("/users/$profileId")

                    ref2.addListenerForSingleValueEvent(object : ValueEventListener {

                        override fun onDataChange(dataSnapshot: DataSnapshot) {

                            // The snapshot's key is the last path segment, so this equals
                            // profileId.
                            val id = dataSnapshot.key
                            val user = dataSnapshot.getValue(User::class.java)
                            // A missing profile, or one whose active field is exactly "BLOCKED",
                            // gets no row; any other value is listed.
                            if (user == null || user.active.contentEquals("BLOCKED")) {

                            } else {
                                adapter.add(likedItem(user, id!!))
                                // This runs again for every row that is added, and each call
                                // replaces the previous listener. Every copy has the same body, so
                                // the last one set handles taps on all rows, and the cast to
                                // likedItem holds because only likedItem rows are added.
                                adapter.setOnItemClickListener { item, view ->
                                    val LikedItem = item as likedItem

                                    // The flag is read when the row is tapped, not when the list
                                    // was built, so a subscription that starts later takes effect
                                    // without a reload.
                                    if (MainActivity.SUBSCRIPTION) {

                                        val intent = Intent(view.context, ChatActivity::class.java)
                                        intent.putExtra(MainActivity.PROFILE_IMAGE, LikedItem.user.profileImageUrl)
                                        intent.putExtra(MainActivity.PROFILE_ID, LikedItem.ProfileId)
                                        intent.putExtra(MainActivity.PROFILE_NICKNAME, LikedItem.user.nickname)
                                        // currentUserId was captured once in onCreate and is
                                        // shared by every row.
                                        intent.putExtra(MainActivity.CURRENT_USER_ID, currentUserId)

                                        startActivity(intent)

                                    } else {

                                        val alertDialogBuilder = AlertDialog.Builder(mContext)
                                        // set dialog message
                                        alertDialogBuilder
                                            .setMessage("You need to subscribe to be able to use the chat functionality")
                                            .setCancelable(false)
                                            .setPositiveButton("Subscribe Now") { dialog, id -> OpenSubscription() }

                                            .setNegativeButton("Cancel") { dialog, id -> dialog.cancel() }

                                        // create alert dialog
                                        val alertDialog = alertDialogBuilder.create()
                                        // The title and icon are set on the created dialog before
                                        // show, so they appear together with the message.
                                        alertDialog.setTitle("Subscription Required")

                                        alertDialog.setIcon(R.mipmap.ic_launcher)
                                        alertDialog.show()

                                    }

                                }
                            }
                        }

                        // A failed profile read adds no row for that id; the other rows are
                        // unaffected.
                        override fun onCancelled(databaseError: DatabaseError) {}
                    })
                }
            }
        })
    }

    // Removing the persistent listener stops onDataChange from rebuilding an adapter that belongs
    // to a destroyed activity. One-shot profile reads that are already pending are not removed
    // here.
    override fun onDestroy() {
        super.onDestroy()
        likedRef.removeEventListener(likedListener)
    }

    // Called only from the dialog's positive button.
    fun OpenSubscription() {
        startActivity(Intent(this@LikedList, SubScription::class.java))
    }
}
