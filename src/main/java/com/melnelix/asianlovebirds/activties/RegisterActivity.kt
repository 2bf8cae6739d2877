/*
 * Chooses one of two modes when created, by whether FirebaseAuth has a signed-in uid. Signed out,
 * the form validates its input and creates the account. It then uploads the picked photo to
 * Storage under the new uid, fetches that file's download URL and writes a full User to
 * /users/<uid>; each step starts only from the previous step's success listener. Login signs in
 * instead, and either path then opens MainActivity and finishes. Signed in, the fields are filled
 * once from /users/<uid>, Save writes back only the edited keys, and the images button hands the
 * uid to SelectImages.
 */
package com.melnelix.asianlovebirds.activties

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import com.melnelix.asianlovebirds.MainActivity
import com.melnelix.asianlovebirds.R
import com.melnelix.asianlovebirds.model.User
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import kotlinx.android.synthetic.main.activity_register.*

/**
 * Signed out: register a new account with its profile, or log in. Signed in: edit one's own
 * profile and open SelectImages for the photo slots.
 */
class RegisterActivity : AppCompatActivity() {

    // Set only by a successful pick in onActivityResult and read by performRegister; it stays null
    // until then, and a cancelled pick keeps the earlier choice.
    var selectedPhotoUri: Uri? = null
    // Captured once in onCreate and never refreshed; it keys loadProfile, saveProfile and the
    // SelectImages extra. performRegister reads the uid from FirebaseAuth afresh because this is
    // null in that mode.
    var mUID: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        // Country and sex take the values the filter screen offers, less "Any", so that a filter
        // can match them.
        register_country.adapter = choices(R.array.countries)
        register_sex.adapter = choices(R.array.sexes)

        mUID = FirebaseAuth.getInstance().uid
        // Signed out there is no record to edit, so Save and the photo-slot button are hidden.
        if (mUID == null) {
            supportActionBar?.title = "Register / Login"
            save_btn.visibility = View.GONE
            register_images_btn.visibility = View.GONE
        } else {
            supportActionBar?.title = "Edit Your Profile"
            // Signed in, the e-mail, password, profile photo and register and login buttons are
            // hidden, leaving only the editable profile fields.
            for (view in listOf(register_email, register_password, register_photo, register_photo_btn, register_btn, login_btn)) {
                view.visibility = View.GONE
            }
            loadProfile()
        }

        register_photo_btn.setOnClickListener {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = "image/*"
            // Request code 0 is the one onActivityResult checks for.
            startActivityForResult(intent, 0)
        }
        register_btn.setOnClickListener { performRegister() }
        login_btn.setOnClickListener { performLogin() }
        save_btn.setOnClickListener { saveProfile() }
        register_images_btn.setOnClickListener {
            val intent = Intent(this, SelectImages::class.java)
            intent.putExtra("CURRENT_USER", mUID)
            startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A pick that is not RESULT_OK, or that carries no data, leaves the photo and its preview
        // as they were; the bitmap is decoded only for the preview.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && data != null) {
            selectedPhotoUri = data.data
            register_photo.setImageBitmap(MediaStore.Images.Media.getBitmap(contentResolver, selectedPhotoUri))
        }
    }

    // Drops every entry whose text contains "Any" (case-sensitive), so for an array such as [Any,
    // Japan, Thailand] the spinner offers Japan and Thailand.
    private fun choices(arrayId: Int) = ArrayAdapter(this, android.R.layout.simple_spinner_item,
        resources.getStringArray(arrayId).filter { !it.contains("Any") })

    // ArrayAdapter.getPosition gives -1 for a value the adapter lacks, such as a stored "Any" that
    // choices removed. The cast holds because onCreate gives both spinners an adapter from
    // choices.
    private fun select(spinner: Spinner, value: String) {
        @Suppress("UNCHECKED_CAST")
        spinner.setSelection((spinner.adapter as ArrayAdapter<String>).getPosition(value))
    }

    private fun toast(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    // Checks run in order, and the first failure toasts and returns: credentials first, then an
    // age that parses as an Int ("29" passes, "" or "abc" fails), then a picked photo. The age is
    // still stored as the typed text.
    private fun performRegister() {
        val email = register_email.text.toString()
        val password = register_password.text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            toast("Please enter an e-mail and a password")
            return
        }
        if (register_age.text.toString().toIntOrNull() == null) {
            toast("Please enter your age")
            return
        }
        // Local copy, so the lambdas below capture a non-null Uri even though the property itself
        // can change.
        val photoUri = selectedPhotoUri
        if (photoUri == null) {
            toast("Please select a profile photo")
            return
        }

        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
            .addOnSuccessListener {
                // A successful createUserWithEmailAndPassword leaves the new account signed in,
                // which is why the uid can be asserted non-null here.
                val uid = FirebaseAuth.getInstance().uid!!
                Log.d("JDA", "Registered $uid - now upload the profile photo")
                // The photo is stored at <uid>/profile_image, one file per account.
                val ref = FirebaseStorage.getInstance().getReference("$uid/profile_image")
                ref.putFile(photoUri).addOnSuccessListener {
                    // The download URL exists only after the upload finishes, and its string
                    // becomes the image URL in the User.
                    ref.downloadUrl.addOnSuccessListener {
                        // The arguments follow the User constructor's order. ProfileTest reads
                        // this record back with active "ACTIVE", profile_pic1 empty and an https
                        // image URL.
                        val user = User(register_name.text.toString(), register_nickname.text.toString(),
                            register_about.text.toString(), register_age.text.toString(),
                            register_country.selectedItem.toString(), email, it.toString(),
                            register_sex.selectedItem.toString(), "ACTIVE", "", "", "", "", "", "")
                        // MainActivity opens only after the record is written, so the new member
                        // is in the list it loads.
                        FirebaseDatabase.getInstance().getReference("/users/$uid").setValue(user)
                            .addOnSuccessListener { openMain() }
                    }
                }
            }
            .addOnFailureListener { toast(it.message) }
    }

    // Uses the same credential check as registration. On success MainActivity opens; on failure
    // the auth error text is toasted, which ProfileTest expects to read "The password is
    // invalid.".
    private fun performLogin() {
        val email = register_email.text.toString()
        val password = register_password.text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            toast("Please enter an e-mail and a password")
            return
        }
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
            .addOnSuccessListener { openMain() }
            .addOnFailureListener { toast(it.message) }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return to the form.
        finish()
    }

    private fun loadProfile() {
        // Read once rather than listened to, so later changes to the record do not overwrite what
        // is being typed.
        FirebaseDatabase.getInstance().getReference("/users/$mUID")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(p0: DataSnapshot) {
                    // With no record yet, every field stays empty.
                    val user = p0.getValue(User::class.java) ?: return
                    register_name.setText(user.name)
                    register_nickname.setText(user.nickname)
                    register_age.setText(user.age)
                    register_about.setText(user.aboutMe)
                    select(register_country, user.country)
                    select(register_sex, user.sex)
                }

                override fun onCancelled(p0: DatabaseError) {
                }
            })
    }

    // Writes the edited fields only, so the photo slots keep their values.
    private fun saveProfile() {
        // Same age rule as registration; an unparsable age writes nothing.
        if (register_age.text.toString().toIntOrNull() == null) {
            toast("Please enter your age")
            return
        }
        // Keys must match the User property names stored under /users/<uid>; the e-mail, image URL
        // and active flag are left untouched as well.
        val changes = mapOf(
            "name" to register_name.text.toString(),
            "nickname" to register_nickname.text.toString(),
            "aboutMe" to register_about.text.toString(),
            "age" to register_age.text.toString(),
            "country" to register_country.selectedItem.toString(),
            "sex" to register_sex.selectedItem.toString()
        )
        FirebaseDatabase.getInstance().getReference("/users/$mUID").updateChildren(changes)
            .addOnSuccessListener {
                toast("Profile saved")
                // The screen closes only after the write succeeds.
                finish()
            }
    }
}
