/*
 * Lets a user view and replace up to six profile images. On creation it reads the user's record
 * from the realtime database once. Each stored picture whose value contains "https" is loaded into
 * its image view with Picasso, and that slot's button is hidden by setting its alpha to zero. Each
 * of the six buttons writes its slot number into the shared companion field IMAGE_SELECTED and
 * then opens an image picker. onActivityResult reads that field to choose the view for the picked
 * bitmap, and uploadImageToFirebaseStorage reads it again to choose the storage path and the
 * database child, so the field must stay unchanged from the tap until the upload starts.
 */
package com.melnelix.asianlovebirds.activties

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.melnelix.asianlovebirds.R
import com.melnelix.asianlovebirds.model.User
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_select_images.*

class SelectImages : AppCompatActivity() {

    // Holds the URI of the last picked image. It is set in onActivityResult and read by
    // uploadImageToFirebaseStorage, which returns early while it is null.
    var selectedPhotoUri : Uri?= null
    // User id taken from the "CURRENT_USER" extra. It forms both the database path /users/<id> and
    // the storage folder prefix, so it must be set before any listener or upload runs.
    var mUID:String=""
    companion object {
        /**
         * Slot number 1 to 6 of the button tapped last, and 0 until any button is tapped. Neither
         * when block has a branch for 0, so a result arriving while it is 0 changes nothing.
         * Because it lives in the companion object, it is shared by every instance of this
         * activity.
         */
        var IMAGE_SELECTED = 0
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_images)

        mUID = intent.getStringExtra("CURRENT_USER")
        supportActionBar?.title = "Your Profile Images"
        val ref = FirebaseDatabase.getInstance().getReference("/users/$mUID")
        // The record is read only once, so later database changes do not refresh the images. The
        // snapshot arrives asynchronously, so the buttons can be tapped before the stored images
        // appear.
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: com.google.firebase.database.DataSnapshot) {
                // If the snapshot cannot be mapped to User, for example because no record exists
                // at the path, the callback returns and leaves all six slots empty with their
                // buttons showing.
                val mUserInfo = p0.getValue(User::class.java) ?: return
                // A slot counts as filled only when its stored value contains "https". A download
                // URL written by the upload below passes this test, while an empty string does
                // not. Alpha 0 hides the button, but the button can still receive clicks, so a
                // filled slot can still be replaced.
                if (mUserInfo.profile_pic1.contains("https")){
                    Picasso.get().load(mUserInfo.profile_pic1).into(profile_image_1)
                    profile_image_btn_1.alpha= 0.0F
                }
                if (mUserInfo.profile_pic2.contains("https")){
                    Picasso.get().load(mUserInfo.profile_pic2).into(profile_image_2)
                    profile_image_btn_2.alpha= 0.0F
                }
                if (mUserInfo.profile_pic3.contains("https")){
                    Picasso.get().load(mUserInfo.profile_pic3).into(profile_image_3)
                    profile_image_btn_3.alpha= 0.0F
                }
                if (mUserInfo.profile_pic4.contains("https")){
                    Picasso.get().load(mUserInfo.profile_pic4).into(profile_image_4)
                    profile_image_btn_4.alpha= 0.0F
                }
                if (mUserInfo.profile_pic5.contains("https")){
                    Picasso.get().load(mUserInfo.profile_pic5).into(profile_image_5)
                    profile_image_btn_5.alpha= 0.0F
                }
                if (mUserInfo.profile_pic6.contains("https")){
                    Picasso.get().load(mUserInfo.profile_pic6).into(profile_image_6)
                    profile_image_btn_6.alpha= 0.0F
                }
            }
            // Read errors are ignored, and the slots keep their layout defaults.
            override fun onCancelled(p0: DatabaseError) {
            }
        })

        // The six listeners differ only in the slot number they write. All of them use request
        // code 0, so onActivityResult can tell the slots apart only through IMAGE_SELECTED.
        profile_image_btn_1.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                var intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                IMAGE_SELECTED = 1
                startActivityForResult(intent,0)
            }
        })
        profile_image_btn_2.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                var intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                IMAGE_SELECTED = 2
                startActivityForResult(intent,0)
            }
        })
        profile_image_btn_3.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                var intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                IMAGE_SELECTED = 3
                startActivityForResult(intent,0)
            }
        })
        profile_image_btn_4.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                var intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                IMAGE_SELECTED = 4
                startActivityForResult(intent,0)
            }
        })
        profile_image_btn_5.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                var intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                IMAGE_SELECTED = 5
                startActivityForResult(intent,0)
            }
        })
        profile_image_btn_6.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                var intent = Intent(Intent.ACTION_PICK)
                intent.type = "image/*"
                IMAGE_SELECTED = 6
                startActivityForResult(intent,0)
            }
        })
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 0 with a successful result and non-null data is handled. A cancelled
        // picker leaves the views and storage unchanged, but IMAGE_SELECTED keeps the slot that
        // was tapped.
        if(requestCode == 0 && resultCode == Activity.RESULT_OK && data != null){
            selectedPhotoUri = data.data
                // Decodes the picked image through the content resolver on the main thread, before
                // the slot is chosen, so the bitmap is ready for whichever branch matches.
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, selectedPhotoUri)
                // Example: with IMAGE_SELECTED = 3, the bitmap goes into profile_image_3, button 3
                // is hidden, and the file is uploaded to "<uid>/image3" with its URL written to
                // profile_pic3.
                when(IMAGE_SELECTED){
                    1 ->
                    {
                        profile_image_1.setImageBitmap(bitmap)
                        profile_image_btn_1.alpha = 0.0F
                        // The local preview appears right away, and the upload then runs
                        // asynchronously.
                        uploadImageToFirebaseStorage()
                    }
                    2 ->
                    {
                        profile_image_2.setImageBitmap(bitmap)
                        profile_image_btn_2.alpha = 0.0F
                        uploadImageToFirebaseStorage()
                    }
                    3 ->
                    {
                        profile_image_3.setImageBitmap(bitmap)
                        profile_image_btn_3.alpha = 0.0F
                        uploadImageToFirebaseStorage()
                    }
                    4 ->
                    {
                        profile_image_4.setImageBitmap(bitmap)
                        profile_image_btn_4.alpha = 0.0F
                        uploadImageToFirebaseStorage()
                    }
                    5 ->
                    {
                        profile_image_5.setImageBitmap(bitmap)
                        profile_image_btn_5.alpha = 0.0F
                        uploadImageToFirebaseStorage()
                    }
                    6 ->
                    {
                        profile_image_6.setImageBitmap(bitmap)
                        profile_image_btn_6.alpha = 0.0F
                        uploadImageToFirebaseStorage()
                    }
                }

        }
    }

    // Uploads the picked file, then requests its download URL, then writes that URL string into
    // the user's record. Each step runs only inside the success listener of the step before it, so
    // a failed upload or URL lookup leaves the database unchanged. The stored https URL is what
    // lets onCreate later recognise the slot as filled.
    private fun uploadImageToFirebaseStorage() {
        if( selectedPhotoUri == null)
            return
        when(IMAGE_SELECTED){
            1 ->{
                // The storage path is fixed for each slot, so uploading again for slot 1 targets
                // the same reference, "<uid>/image1".
                val ref = FirebaseStorage.getInstance().getReference("$mUID/image1")
                ref.putFile(selectedPhotoUri!!).addOnSuccessListener {
                    ref.downloadUrl.addOnSuccessListener {
                        // Writes only the one child profile_pic1 and leaves the other fields of
                        // the user record as they are.
                        FirebaseDatabase.getInstance().getReference("/users/$mUID").child("profile_pic1").setValue(it.toString())
                    }
                }

            }
            2 ->{
                val ref = FirebaseStorage.getInstance().getReference("$mUID/image2")
                ref.putFile(selectedPhotoUri!!).addOnSuccessListener {
                    ref.downloadUrl.addOnSuccessListener {
                        FirebaseDatabase.getInstance().getReference("/users/$mUID").child("profile_pic2").setValue(it.toString())
                    }
                }

            }
            3 ->{
                val ref = FirebaseStorage.getInstance().getReference("$mUID/image3")
                ref.putFile(selectedPhotoUri!!).addOnSuccessListener {
                    ref.downloadUrl.addOnSuccessListener {
                        FirebaseDatabase.getInstance().getReference("/users/$mUID").child("profile_pic3").setValue(it.toString())
                    }
                }

            }
            4 ->{
                val ref = FirebaseStorage.getInstance().getReference("$mUID/image4")
                ref.putFile(selectedPhotoUri!!).addOnSuccessListener {
                    ref.downloadUrl.addOnSuccessListener {
                        FirebaseDatabase.getInstance().getReference("/users/$mUID").child("profile_pic4").setValue(it.toString())
                    }
                }

            }
            5 ->{
                val ref = FirebaseStorage.getInstance().getReference("$mUID/image5")
                ref.putFile(selectedPhotoUri!!).addOnSuccessListener {
                    ref.downloadUrl.addOnSuccessListener {
                        FirebaseDatabase.getInstance().getReference("/users/$mUID").child("profile_pic5").setValue(it.toString())
                    }
                }

            }
            6 ->{
                val ref = FirebaseStorage.getInstance().getReference("$mUID/image6")
                ref.putFile(selectedPhotoUri!!).addOnSuccessListener {
                    ref.downloadUrl.addOnSuccessListener {
                        FirebaseDatabase.getInstance().getReference("/users/$mUID").child("profile_pic6").setValue(it.toString())
                    }
                }

            }
        }


    }
}
