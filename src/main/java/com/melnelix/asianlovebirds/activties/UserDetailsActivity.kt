/*
 * Shows another member's profile from a User passed in the launching intent (name, age, about
 * text, country and a scrolling list of their pictures) and gates the chat and like buttons. Both
 * buttons first need a signed-in Firebase user, and chat also needs MainActivity.SUBSCRIPTION;
 * when allowed, likeProfile writes the like to two database lists, and chat then opens
 * ChatActivity. The options menu reports the profile by email and can also set a block flag.
 * mProfileUID, set once in onCreate from the intent, is the profile key used by every database
 * write, report and chat intent.
 */
package com.melnelix.asianlovebirds.activties

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.melnelix.asianlovebirds.MainActivity
import com.melnelix.asianlovebirds.R
import com.melnelix.asianlovebirds.model.User
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

class UserDetailsActivity : AppCompatActivity() {

    /**
     * Groupie adapter holding one UserImage per picture URL; it is filled once in onCreate and
     * attached to the recycler view.
     */
    val adapter = GroupAdapter<ViewHolder>()
    var mProfileUID = ""  // For the individual being viewed in this activity
    var mDisplayName = ""

    val mContext = this

    companion object {
        val TAG = "UserDetailsActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_details)

        // The launching intent must carry the User parcel under USER_KEY and the profile ID under
        // PROFILE_ID; both are used below with no null checks.
        val user = intent.getParcelableExtra<User>(MainActivity.USER_KEY)

        mProfileUID = intent.getStringExtra(MainActivity.PROFILE_ID)

        // Only the instance is kept here; auth.uid is read inside the click handler, so the
        // sign-in state checked is the one at tap time, not at creation.
        var auth = FirebaseAuth.getInstance()

        // Inside apply, a bare adapter would mean the RecyclerView's own property, so the
        // activity's field has to be named explicitly.
        val recyclerView = findViewById<RecyclerView>(R.id.details_recycler_view).apply {
            adapter = this@UserDetailsActivity.adapter
        }

        // The nickname wins when present; with an empty nickname the heading falls back to
        // user.name.
        if (user.nickname.length == 0 ){
            mDisplayName = user.name
        } else {
            mDisplayName = user.nickname
        }

        // The action bar uses the real name, not the nickname, and a fixed title when the name is
        // empty.
        if (user.name.length == 0 ){
            supportActionBar?.title = "Profile Details"
        } else {
            supportActionBar?.title = "Profile for: ${user.name}"
        }

        val name = findViewById<TextView>(R.id.details_view_name)
        name.text = mDisplayName

        val age = findViewById<TextView>(R.id.details_view_age)
        age.text = user.age

        val about = findViewById<TextView>(R.id.details_view_about)
        about.text = user.aboutMe

        val country = findViewById<TextView>(R.id.details_country)
        country.text = user.country

        var profile_pic1 = user.profile_pic1
        var profile_pic2 = user.profile_pic2
        var profile_pic3 = user.profile_pic3
        var profile_pic4 = user.profile_pic4
        var profile_pic5 = user.profile_pic5
        var profile_pic6 = user.profile_pic6

        // Pictures are added in a fixed order: main image first, then slots one to six. A slot is
        // shown only if its text contains https, so empty slots are skipped; with a main image and
        // only profile_pic3 filled, the list holds two items.
        if (user.profileImageUrl != null) {
            adapter.add(UserImage(user.profileImageUrl))
        }
        if (profile_pic1.contains("https")) {
            adapter.add(UserImage(user.profile_pic1))
        }
        if (profile_pic2.contains("https")) {
            adapter.add(UserImage(user.profile_pic2))
        }
        if (profile_pic3.contains("https")) {
            adapter.add(UserImage(user.profile_pic3))
        }
        if (profile_pic4.contains("https")) {
            adapter.add(UserImage(user.profile_pic4))
        }
        if (profile_pic5.contains("https") ) {
            adapter.add(UserImage(user.profile_pic5))
        }
        if (profile_pic6.contains("https")) {
            adapter.add(UserImage(user.profile_pic6))
        }

        val chat_now = findViewById<Button>(R.id.chat_now)
        chat_now.setOnClickListener {

            // Three outcomes: no signed-in user gets a register prompt, a user without
            // MainActivity.SUBSCRIPTION gets a subscribe prompt, and anyone else likes the profile
            // and opens the chat.
            if (auth.uid == null) {
                // setCancelable(false) means this dialog closes only through its two buttons.
                val builder = AlertDialog.Builder(this)
                builder.setMessage("You need to have an active Account to be able to chat and like somebody's profile")
                    .setCancelable(false)
                    .setPositiveButton("Register Now") { dialog, id ->
                        openRegisterLogon()
                    }

                    .setNegativeButton("Cancel") { dialog, id ->
                        // Dismiss the dialog
                        dialog.cancel()
                    }
                val alert = builder.create()
                alert.setTitle("Active Account Required Required")
                alert.setIcon(R.mipmap.ic_launcher)
                alert.show()

            } else if (!MainActivity.SUBSCRIPTION) {
                Toast.makeText(this, "Subscription Required", Toast.LENGTH_SHORT).show()
                val builder = AlertDialog.Builder(this)
                builder.setMessage("You need to subscribe to be able to use the chat functionality")
                    .setCancelable(false)
                    .setPositiveButton("Subscribe Now") { dialog, id ->
                        OpenSubscription()
                    }

                    .setNegativeButton("Cancel") { dialog, id ->
                        // Dismiss the dialog
                        dialog.cancel()
                    }

                val alert = builder.create()
                alert.setTitle("Subscription Required")
                alert.setIcon(R.mipmap.ic_launcher)
                alert.show()

            } else {

                // Opening a chat also records a like and shows its confirmation dialog in this
                // activity.
                likeProfile(user, "")

                // ChatActivity gets the other member's image, ID and nickname plus the current
                // user's uid.
                val chatIntent = Intent(mContext, ChatActivity::class.java)
                chatIntent.putExtra(MainActivity.PROFILE_IMAGE, user.profileImageUrl)
                chatIntent.putExtra(MainActivity.PROFILE_ID, mProfileUID)
                chatIntent.putExtra(MainActivity.PROFILE_NICKNAME, user.nickname)
                chatIntent.putExtra(MainActivity.CURRENT_USER_ID, auth.uid)
                startActivity(chatIntent)
            }
        }

        val fav_btn = findViewById<Button>(R.id.fav_btn)
        fav_btn.setOnClickListener {

            // The uid is read fresh on each tap; a signed-in user likes the profile directly,
            // without the subscription check the chat button applies.
            var auth = FirebaseAuth.getInstance()
            val uid = auth.uid

            if (uid == null) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage("You need to have an active Account to be able to like somebody's profile")
                    .setCancelable(false)
                    .setPositiveButton("Register Now") { dialog, id ->
                        openRegisterLogon()
                    }

                    .setNegativeButton("Cancel") { dialog, id ->
                        // Dismiss the dialog
                        dialog.cancel()
                    }
                val alert = builder.create()
                alert.setTitle("Active Account Required Required")
                alert.setIcon(R.mipmap.ic_launcher)
                alert.show()

            } else {
                likeProfile(user, "")
            }
        }
    }

    /**
     * The liked profile is always mProfileUID, not a field of user; user only supplies the name
     * shown in the confirmation.
     */
    fun likeProfile(user: User, uid: String) {

        val ref = FirebaseDatabase.getInstance().getReference("/like-list")
        val likedUid = mProfileUID

        var auth = FirebaseAuth.getInstance()
        val fUid = auth.uid


        // push() creates a new unique child under each path, so liking the same profile twice adds
        // a second entry instead of overwriting the first. The paths mirror each other: liked-list
        // is keyed by liker then liked profile, liked-me the other way round.
        val ref2 = FirebaseDatabase.getInstance().getReference("/liked-list/${fUid}/${likedUid}")
            .push()

        val ref3 = FirebaseDatabase.getInstance().getReference("/liked-me/${likedUid}/${fUid}")
            .push()

        // setValue is asynchronous; the confirmation dialog below is shown straight away without
        // waiting for either write to finish.
        ref2.setValue(1)
        ref3.setValue(1)

        val builder = AlertDialog.Builder(this)
        builder.setMessage("You have added ${user.name} to you liked list")
            .setCancelable(false)
            .setNegativeButton("Ok") { dialog, id ->
                dialog.cancel()
            }

        val alert = builder.create()
        alert.setTitle("Updated Liked List")
        alert.setIcon(R.drawable.ic_logo)
        alert.show()

    }

    fun openRegisterLogon() {

        val intent = Intent(this, RegisterActivity::class.java)
        startActivity(intent)
    }

    fun OpenSubscription() {

        val intent = Intent(this, SubScription::class.java)
        startActivity(intent)
    }

    //Menu to Handle Reporting and Blocking if required
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.details_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Report only opens the email chooser; report-and-block does the same and then writes the
        // block flag. Other items fall through to the superclass.
        when (item?.itemId) {
            // Reporting to us
            R.id.menu_report -> sendEmail(mProfileUID)

            R.id.menu_report_block -> {
                // Report to us
                sendEmail(mProfileUID)
                blockProfile(mProfileUID)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun sendEmail(profileID: String) {

        val to = "report@datingapp.example"

        // EXTRA_EMAIL takes an array of recipients; the chooser lets the user pick the mail app,
        // and the subject carries the profile ID so the report names the profile.
        val email = Intent(Intent.ACTION_SEND)
        email.type = "vnd.android.cursor.dir/email"
        email.putExtra(Intent.EXTRA_EMAIL, arrayOf(to))

        email.putExtra(Intent.EXTRA_SUBJECT, "REPORT Profile ID ${profileID}")

        startActivity(Intent.createChooser(email, "Send Email"))


    }

    /**
     * The flag is written on the viewed member's own record under /users, not under the current
     * user's data.
     */
    private fun blockProfile(profileID: String) {

        FirebaseDatabase.getInstance().getReference("/users/${profileID}")
            .child("active")
            .setValue("BLOCKED")

    }

}
