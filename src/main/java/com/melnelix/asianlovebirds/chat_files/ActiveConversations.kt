/*
 * Lists the signed-in user's chat partners with each one's latest message, and opens a chat on
 * tap. onCreate stores the user id, attaches the adapter and calls getConversations. That method
 * listens for children of the user's user-messages node: each child key is a partner id, and that
 * child's own children are message ids. For each partner, one-shot reads fetch every message and
 * the partner's profile. The profile reply adds a ChatBuddy row, and the message replies track the
 * newest text and update that row once it exists. onDestroy removes the child listener from the
 * same path.
 */
package com.melnelix.asianlovebirds.chat_files

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.util.Log
import com.melnelix.asianlovebirds.MainActivity
import com.melnelix.asianlovebirds.R
import com.melnelix.asianlovebirds.activties.ChatActivity
import com.melnelix.asianlovebirds.model.ChatMessage
import com.melnelix.asianlovebirds.model.User
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

class ActiveConversations : AppCompatActivity() {

    var mProfileUID: String = ""
    var mProfileImage: String = ""
    var mProfileNickName: String = ""
    var mCurrentUserID: String = ""
    val adapter = GroupAdapter<ViewHolder>()
    var mMessagesList: ArrayList<ChatMessage> = ArrayList()
    val mContext = this
    /**
     * Set in getConversations so onDestroy can detach it.
     */
    private var partnersListener: ChildEventListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.active_conversations)
        supportActionBar?.title = "Active Chats - Tap2Chat"


        //this is the uid of the current user that opened the chat app
        mCurrentUserID = FirebaseAuth.getInstance().uid!!

        //set the recycler view to have the adapter
        this.findViewById<RecyclerView>(R.id.active_converation_recycler).adapter = adapter


        getConversations()


    }

    private fun getConversations() {

        Log.d("JDA", "getConversations for $mCurrentUserID")
        //go to the user-messages node of the currentUser and get the keys of the chat partners
        val ref = FirebaseDatabase.getInstance().getReference("/user-messages/$mCurrentUserID")

        // onChildAdded fires once for each existing partner when the listener attaches, and again
        // for each partner added later. The other callbacks do nothing.
        partnersListener = ref.addChildEventListener(object : ChildEventListener {


            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                var partner_ID = dataSnapshot.key

                dataSnapshot.getValue(ChatLog::class.java)

                // Each partner has its own copies of these values, and the callbacks below capture
                // them. lastMsg and lastMsgID hold the newest message seen so far, and buddy holds
                // the row once the profile reply creates it.
                var lastMsg: String? = "No Messages"
                var lastMsgID = ""
                var buddy: ChatBuddy? = null


                for (child in dataSnapshot.children) {


                    Log.d("JDA", "this is teh PO Key " + dataSnapshot.key)
                    Log.d("JDA", "The value is " + child.key)
                    var msgID = child.key
                    // Each message id is read once. Message ids sort in the order they were sent,
                    // so lastMsg keeps the text of the highest id read so far, and a missing
                    // message node is skipped.
                    FirebaseDatabase.getInstance().getReference("/messages/$msgID/")
                        .addListenerForSingleValueEvent(object : ValueEventListener{
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                var chatMessage = dataSnapshot.getValue(ChatMessage::class.java) ?: return
                                // Ids are compared as strings. lastMsgID starts empty, so the
                                // first reply always passes. A reply whose id is lower than one
                                // already seen is ignored, even when it arrives later.
                                if (msgID!! < lastMsgID) return
                                lastMsgID = msgID!!
                                lastMsg = chatMessage.text
                                // A row already added is brought up to date.
                                buddy?.let { it.textMessage = chatMessage.text; adapter.notifyDataSetChanged() }

                            }

                            override fun onCancelled(databaseError: DatabaseError) {


                            }
                        })

                }

                Log.d("JDA", "\n\n (onChildAdded)chat Buddy Key $partner_ID")
                // The row takes the value lastMsg holds when this profile reply arrives; message
                // replies delivered later update it.
                FirebaseDatabase.getInstance().getReference("/users/$partner_ID")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {

                            val partnerUID = dataSnapshot.key
                            // A partner with no profile node gets no row.
                            val user = dataSnapshot.getValue<User>(User::class.java) ?: return

                            // lastMsg becomes null when the newest message read so far has null
                            // text, and the row then shows the default placeholder instead.
                            if (lastMsg == null){
                                lastMsg = "No Messages"
                            }

                            // partnerUID is the profile node's key, which is the partner id, and
                            // it is passed on as the chat's profile id.
                            buddy = ChatBuddy(user, partnerUID.toString(), lastMsg!!)
                            adapter.add(buddy!!)

                            // Each added row replaces the adapter's single click listener with an
                            // equivalent one. It reads the image, id and nickname from the tapped
                            // ChatBuddy, so any row opens its own partner's chat.
                            adapter.setOnItemClickListener { item, view ->

                                val chatBuddy  = item as ChatBuddy

                                   val intent = Intent(mContext, ChatActivity::class.java)
                                    intent.putExtra(MainActivity.PROFILE_IMAGE, chatBuddy.user.profileImageUrl)
                                    intent.putExtra(MainActivity.PROFILE_ID, chatBuddy.ProfileId)
                                    intent.putExtra(MainActivity.PROFILE_NICKNAME, chatBuddy.user.nickname)
                                    intent.putExtra(MainActivity.CURRENT_USER_ID, mCurrentUserID)
                                    startActivity(intent)

                            }

                        }

                        override fun onCancelled(databaseError: DatabaseError) {


                        }
                    })
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {


            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // This is a new reference to the path that getConversations listened on, so the listener
        // added there is the one detached.
        FirebaseDatabase.getInstance().getReference("/user-messages/$mCurrentUserID").removeEventListener(partnersListener!!)
    }


}
