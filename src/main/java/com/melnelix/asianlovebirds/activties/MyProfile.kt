/*
 * Shows the signed-in user's own profile. With no signed-in uid it starts RegisterActivity
 * instead. Otherwise it reads /users/<uid> once, fills the name, age, about and country text
 * views, and adds image rows to a Groupie adapter. The first image row is for the avatar, followed
 * by the six extra picture fields, each added only if it contains "https". The options menu's
 * edit_profile item also opens RegisterActivity.
 */
package com.melnelix.asianlovebirds.activties

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.TextView
import com.melnelix.asianlovebirds.R
import com.melnelix.asianlovebirds.model.User
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.ViewHolder

/**
 * The adapter is bound to the recycler view in onCreate; the single database reply is its only
 * source of rows.
 */
class MyProfile : AppCompatActivity() {

    //SETUP OUR GROUPADAPTER
    val adapter = GroupAdapter<ViewHolder>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.my_profile)

        val mRecyclerview = findViewById<RecyclerView>(R.id.my_profile_recycler_view)
        mRecyclerview.adapter = adapter

        supportActionBar?.title = "Your Profile"
        val mAuth = FirebaseAuth.getInstance()
        // getInstance returns an instance, and uid is null when no user is signed in.
        val uid = mAuth?.getUid()

        // This activity is not finished, so it stays on the back stack beneath RegisterActivity
        // with an empty screen.
        if (uid == null) {
            val intent2 = Intent(this@MyProfile, RegisterActivity::class.java)
            startActivity(intent2)


        } else {
            val ref = FirebaseDatabase.getInstance().getReference("/users/$uid")

            // This is a one-time read, so changes made elsewhere show only after the activity is
            // created again.
            ref.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val currentID = dataSnapshot.key
                    // With no /users entry for this uid yet the screen stays empty; the whole record is
                    // required before any view is filled.
                    val currentUser = dataSnapshot.getValue(User::class.java) ?: return

                    // These are looked up on the activity, because setContentView has already
                    // inflated my_profile.
                    var user_Name_Textview = findViewById<TextView>(
                        R.id.my_profile_view_name
                    )
                    user_Name_Textview.text = currentUser.name

                    val user_Age_Textview = findViewById<TextView>(
                        R.id.my_profile_view_age
                    )
                    user_Age_Textview.text = currentUser.age

                    val user_About_Textview = findViewById<TextView>(
                        R.id.my_profile_view_about
                    )
                    user_About_Textview.text = currentUser.aboutMe

                    val user_Country_Textview = findViewById<TextView>(
                        R.id.my_profile_country
                    )
                    user_Country_Textview.text = currentUser.country


                    // These locals feed the checks below; the rows themselves are built from the
                    // same fields.
                    val image2Url = currentUser.profile_pic1
                    val image3Url = currentUser.profile_pic2
                    val image4Url = currentUser.profile_pic3
                    val image5Url = currentUser.profile_pic4
                    val image6Url = currentUser.profile_pic5
                    val image7Url = currentUser.profile_pic6

                    // load avitar pic only if its a picture
                    if (currentUser.profileImageUrl.contains("https")) {
                        // The avatar uses UserImage, a different row type from the others, and is
                        // added first. For example, with an https avatar, https URLs in
                        // profile_pic1 and profile_pic3, and empty strings elsewhere, the list
                        // gets three rows: the avatar, then pic1, then pic3.
                        adapter.add(UserImage(currentUser.profileImageUrl))
                    }

                    // load image2 if it is a picture

                    if (image2Url.contains("https")) {

                        adapter.add(MyProfileImage(currentUser.profile_pic1))
                    }

                    // load image3 if it is a picture

                    if (image3Url.contains("https")) {

                        adapter.add(MyProfileImage(currentUser.profile_pic2))
                    }

                    // load image4 if it is a picture

                    if (image4Url.contains("https")) {

                        adapter.add(MyProfileImage(currentUser.profile_pic3))
                    }


                    // load image5 if it is a picture

                    if (image5Url.contains("https")) {

                        adapter.add(MyProfileImage(currentUser.profile_pic4))
                    }


                    // load image6 if it is a picture

                    if (image6Url.contains("https")) {

                        adapter.add(MyProfileImage(currentUser.profile_pic5))
                    }

                    // load image7 if it is a picture

                    if (image7Url.contains("https")) {

                        adapter.add(MyProfileImage(currentUser.profile_pic6))
                    }

                }

                // If the read is cancelled, the text views and image list stay empty.
                override fun onCancelled(databaseError: DatabaseError) {}
            })


        }
    }

    /**
     * profile_options is added to the menu; the superclass result decides whether the menu is
     * shown.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.profile_options, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // item is nullable, so id is null when no item is passed.
        val id: Int? = item?.getItemId()

        if (id != null) {
            when (id) {
                // Editing reuses the registration screen, which is the same destination used when
                // no one is signed in.
                R.id.edit_profile -> {
                    val intent3 = Intent(this@MyProfile, RegisterActivity::class.java)
                    startActivity(intent3)
                }


            }
            // Every path returns the superclass result, even after starting the edit screen.
            return super.onOptionsItemSelected(item)
        }
        return super.onOptionsItemSelected(item)
    }


}
