/*
 * Shows a chat between the signed-in user and one other profile, and sends new messages, using the
 * Firebase Realtime Database. onCreate reads the peer's id, image and nickname and the current
 * user's id from intent extras. It then binds one Groupie adapter to the recycler view and starts
 * a child listener on /messages. Each incoming message is kept only if it passes between these two
 * users: it goes on the right if the current user sent it, or on the left with the peer's image if
 * the peer sent it. Sending pushes a ChatMessage under /messages and, only once that write
 * succeeds, records its key under user-messages for both users and clears the input.
 */
package com.melnelix.asianlovebirds.activties

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText

import com.melnelix.asianlovebirds.MainActivity
import com.melnelix.asianlovebirds.R
import com.melnelix.asianlovebirds.model.ChatMessage
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

import java.util.ArrayList

class ChatActivity : AppCompatActivity() {

    /**
     * These are filled from intent extras in onCreate and stay empty strings until then.
     */
    var mProfileUID: String = ""
    var mProfileImage: String = ""
    var mProfileNickName: String = ""
    var mCurrentUserID: String = ""

    /**
     * The recycler view and the message listener share this one instance, so rows the listener
     * adds appear in the list.
     */
    val adapter = GroupAdapter<ViewHolder>()
    var mMessagesList =  ArrayList<ChatMessage>()
    private var messagesListener: ChildEventListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // All four extras must be supplied by the launching screen, because these fields are
        // non-null Strings and cannot take a missing extra.
        mProfileUID = intent.getStringExtra(MainActivity.PROFILE_ID)
        mCurrentUserID = intent.getStringExtra(MainActivity.CURRENT_USER_ID)
        mProfileImage = intent.getStringExtra(MainActivity.PROFILE_IMAGE)
        mProfileNickName = intent.getStringExtra(MainActivity.PROFILE_NICKNAME)

        supportActionBar?.title = "Chat with: "+mProfileNickName

        findViewById<RecyclerView>(R.id.message_recycler).apply {
            adapter = this@ChatActivity.adapter
        }

        // This does nothing when no view has focus.
        hideSoftKeyboard()

        ListenForMessages()

        findViewById<Button>(R.id.send_btn).setOnClickListener {
            performSendMessage()
        }

    }

    fun hideSoftKeyboard(){
        if(currentFocus != null){
            val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE)
            as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.getWindowToken(),0)
        }
    }

    private fun ListenForMessages(){
        val ref = FirebaseDatabase.getInstance().getReference("/messages")
        val currentUser = FirebaseAuth.getInstance().uid

        mMessagesList.clear()

        // Firebase calls onChildAdded once for each existing child and then once for each new one,
        // so past and live messages take the same path. The listener is stored so that onDestroy
        // can detach it.
        messagesListener = ref.addChildEventListener( object: ChildEventListener{
            override fun onChildAdded(p0: DataSnapshot, p1: String?) {
                val chatMessage = p0.getValue(ChatMessage::class.java)

                if(chatMessage != null) {
                    // show only messages exchanged between the current user and this profile
                    if(chatMessage.fromId.contentEquals(mCurrentUserID) && chatMessage.toId.contentEquals(mProfileUID)){
                        // For example, fromId equal to mCurrentUserID and toId equal to
                        // mProfileUID gives a right row with no image. The reverse pairing gives a
                        // left row with mProfileImage, and any other pair is skipped.
                        adapter.add(ChatRightItem(chatMessage.text, ""))
                    } else if(chatMessage.fromId.contentEquals(mProfileUID) && chatMessage.toId.contentEquals(
                            mCurrentUserID
                        )){
                        adapter.add(ChatLeftItem(chatMessage.text, mProfileImage))
                    }

                    findViewById<RecyclerView>(R.id.message_recycler).apply {
                        adapter = this@ChatActivity.adapter
                    }
                }
            }

            // These callbacks are empty, so edits, deletions and moves under /messages do not
            // change the rows already shown.
            override fun onChildChanged(p0: DataSnapshot, p1: String?) {

            }

            override fun onChildRemoved(p0: DataSnapshot) {

            }

            override fun onChildMoved(p0: DataSnapshot, p1: String?) {

            }

            override fun onCancelled(p0: DatabaseError) {

            }

        })
    }


    override fun onDestroy() {
        super.onDestroy()
        // This must use the same path as the registration in ListenForMessages.
        FirebaseDatabase.getInstance().getReference("/messages").removeEventListener(messagesListener!!)
    }

    private fun performSendMessage(){
        // The text is read when the button is clicked, and an empty box is still sent.
        val text = findViewById<EditText>(R.id.message_text).text.toString()

        // push() creates a child with a newly generated key, and that key then identifies the
        // message in the user-messages index.
        val ref = FirebaseDatabase.getInstance().getReference("/messages").push()
        val messageRef = ref.key
        // Here the sender is the signed-in Firebase user rather than mCurrentUserID, so a user
        // must be signed in.
        val fromId = FirebaseAuth.getInstance().uid!!
        val toId = mProfileUID
        // Milliseconds are turned into whole seconds, for example 12345678 ms gives 12345.
        val timestamp = System.currentTimeMillis() / 1000

        val chatMessage = ChatMessage(fromId, text, timestamp, toId)

        // Indexing and clearing happen only on success, so a failed write leaves the typed text in
        // place.
        ref.setValue(chatMessage)
            .addOnSuccessListener {
                Log.d("JDA", "Added message - now add to the listener")

                // index the message key under both users
                val latestMessageRef = FirebaseDatabase.getInstance().getReference()
                    .child("user-messages")
                    .child(fromId)
                    .child(toId)

                val chatLog = ChatLog(messageRef!!, 1)
                // This maps the message key to 1. updateChildren merges it, so keys already stored
                // for the pair are kept.
                val messageMap = mutableMapOf( messageRef.to(1) )

                latestMessageRef.updateChildren( messageMap )

                // This is the mirrored path (toId then fromId), so each user finds the
                // conversation under their own id.
                FirebaseDatabase.getInstance().getReference()
                    .child("user-messages")
                    .child(toId)
                    .child(fromId)
                    .updateChildren( messageMap )

                findViewById<EditText>(R.id.message_text).setText(null)
                hideSoftKeyboard()
            }


    }
}
