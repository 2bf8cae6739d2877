/*
 * Runs RegisterActivity, MyProfile and SelectImages through AppCase helpers by typing into forms
 * and clicking. Photo picks are answered by handing a result to the activity's shadow, which
 * reaches onActivityResult as a real picker would. Outcomes are checked through FirebaseAuth's
 * current uid, started intents, toasts and the records under /users. Each test therefore relies on
 * the order of its own steps: registering signs in, the logo menu logs out, and editing reads the
 * record MyProfile showed.
 */
package com.melnelix.asianlovebirds

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.melnelix.asianlovebirds.activties.MyProfile
import com.melnelix.asianlovebirds.activties.RegisterActivity
import com.melnelix.asianlovebirds.activties.SelectImages
import com.melnelix.asianlovebirds.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Register, log in and out, my profile, editing it, and its photos. */
class ProfileTest : AppCase() {

    /**
     * A real 4x4 PNG in a temp file, so MediaStore.Images.Media.getBitmap in onActivityResult has
     * an image to decode.
     */
    private fun photo(): Uri {
        val file = File.createTempFile("photo", ".png")
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Taps [button], which opens the image picker, and answers it with [uri], or cancels. */
    private fun pick(activity: Activity, button: Int, uri: Uri?) {
        click(activity, button)
        // The tap must have started an ACTION_PICK for a result. That request is answered with
        // RESULT_OK and the URI as data, or with RESULT_CANCELED and no data.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, request.action)
        shadowOf(activity).receiveResult(request, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            uri?.let { Intent().setData(it) })
        // Lets the upload and database callbacks started by the result run.
        idle()
    }

    private fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Fills the form and picks Japan by value. Sex stays at its first entry, which the assertions
     * expect to be Female; withPhoto false skips the pick, so the photo check fails.
     */
    private fun register(email: String, password: String, withPhoto: Boolean = true): RegisterActivity {
        val screen = launch(RegisterActivity::class.java)
        type(screen, R.id.register_email, email)
        type(screen, R.id.register_password, password)
        type(screen, R.id.register_name, "Nina")
        type(screen, R.id.register_age, "29")
        screen.findViewById<Spinner>(R.id.register_country).run { setSelection((0 until count).first { getItemAtPosition(it) == "Japan" }) }
        if (withPhoto) pick(screen, R.id.register_photo_btn, photo())
        click(screen, R.id.register_btn)
        return screen
    }

    private fun logIn(email: String, password: String) {
        val screen = launch(RegisterActivity::class.java)
        type(screen, R.id.register_email, email)
        type(screen, R.id.register_password, password)
        click(screen, R.id.login_btn)
    }

    @Test
    fun registerListsTheNewMemberThenLogOutAndLogInAgain() {
        // isFinishing is true because openMain finishes the form once the record is written.
        assertTrue(register("nina@example.com", "pw1").isFinishing)
        val uid = FirebaseAuth.getInstance().uid!!
        assertEquals(MainActivity::class.java.name, started()!!.component!!.className)
        val user = read("/users/$uid").getValue(User::class.java)!!
        // profile_pic1 is empty because registration writes empty photo slots; the image URL is
        // the Storage download URL.
        assertEquals(listOf("Nina", "29", "Japan", "Female", "nina@example.com", "ACTIVE", ""),
            user.run { listOf(name, age, country, sex, email, active, profile_pic1) })
        assertTrue(user.profileImageUrl.startsWith("https://"))
        val main = launch(MainActivity::class.java)
        assertEquals(listOf("Nina", "29", "Japan, ", uid), texts(rows(main, R.id.recycler_view_full).single()))

        // The logo menu item signs out and reopens the form.
        menu(main, R.id.main_menu_logo)
        assertNull(FirebaseAuth.getInstance().uid)
        assertEquals(RegisterActivity::class.java.name, started()!!.component!!.className)
        logIn("nina@example.com", "pw1")
        assertEquals(uid, FirebaseAuth.getInstance().uid)
        assertEquals(MainActivity::class.java.name, started()!!.component!!.className)
    }

    @Test
    fun wrongPasswordEmptyFieldsAndMissingPhotoMakeNoSignIn() {
        // Only the first registration succeeds. The wrong password fails at sign-in, the empty
        // e-mail at the first check and the missing photo at the last. No one ends up signed in,
        // and /users holds one record.
        register("olga@example.com", "right")
        FirebaseAuth.getInstance().signOut()
        logIn("olga@example.com", "wrong")
        assertEquals("The password is invalid.", ShadowToast.getTextOfLatestToast())
        register("", "pw")
        assertEquals("Please enter an e-mail and a password", ShadowToast.getTextOfLatestToast())
        register("pat@example.com", "pw", withPhoto = false)
        assertEquals("Please select a profile photo", ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().uid)
        assertEquals(1, count("/users"))
    }

    @Test
    fun myProfileShowsTheRecordAndEditChangesItButNotThePhotos() {
        launch(MyProfile::class.java)
        assertEquals(RegisterActivity::class.java.name, started()!!.component!!.className)
        // signed in with no record yet: nothing to show
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("new@example.com", "pw")
        assertEquals(0, rows(launch(MyProfile::class.java), R.id.my_profile_recycler_view).size)

        val me = signIn("Me")
        put(me, member("Me", age = "40", pic1 = "https://storage.local/p1"))
        val profile = launch(MyProfile::class.java)
        assertEquals(listOf("Me", "40", "About Me", "Thailand"), listOf(R.id.my_profile_view_name, R.id.my_profile_view_age,
            R.id.my_profile_view_about, R.id.my_profile_country).map { text(profile, it) })
        // Two rows: the main photo and pic1.
        assertEquals(2, rows(profile, R.id.my_profile_recycler_view).size)

        menu(profile, R.id.edit_profile)
        // The edit form is built from the intent the menu started; since a user is signed in,
        // loadProfile fills it from the record.
        val edit = launch(RegisterActivity::class.java, started())
        assertEquals("About Me", text(edit, R.id.register_about))
        type(edit, R.id.register_name, "Mei")
        type(edit, R.id.register_age, "41")
        click(edit, R.id.save_btn)
        val user = read("/users/$me").getValue(User::class.java)!!
        // Country and profile_pic1 survive because Save sends only the edited keys through
        // updateChildren.
        assertEquals(listOf("Mei", "41", "Thailand", "https://storage.local/p1"), user.run { listOf(name, age, country, profile_pic1) })

        click(edit, R.id.register_images_btn)
        val images = started()!!
        assertEquals(SelectImages::class.java.name, images.component!!.className)
        // The images button passes the signed-in uid as CURRENT_USER.
        assertEquals(me, images.getStringExtra("CURRENT_USER"))
    }

    @Test
    fun selectImagesStoresAPickedPhotoInItsSlotAndACancelledPickChangesNothing() {
        // For a uid with no record, every slot button stays visible at alpha 1; a filled slot
        // hides its button at alpha 0.
        val unknown = launch(SelectImages::class.java, Intent().putExtra("CURRENT_USER", "nobody"))
        assertEquals(1f, unknown.findViewById<TextView>(R.id.profile_image_btn_1).alpha)
        val me = signIn("Me")
        put(me, member("Me", pic1 = "https://storage.local/old"))
        val screen = launch(SelectImages::class.java, Intent().putExtra("CURRENT_USER", me))
        assertEquals(0f, screen.findViewById<TextView>(R.id.profile_image_btn_1).alpha)

        pick(screen, R.id.profile_image_btn_3, photo())
        assertEquals(0f, screen.findViewById<TextView>(R.id.profile_image_btn_3).alpha)
        assertNotNull(screen.findViewById<ImageView>(R.id.profile_image_3).drawable)
        // The picked photo is uploaded to <uid>/image3, and its URL is stored in profile_pic3.
        assertEquals("https://storage.local/$me/image3", read("/users/$me/profile_pic3").getValue(String::class.java))

        // A cancelled pick leaves the slot's button visible and its field empty.
        pick(screen, R.id.profile_image_btn_4, null)
        assertEquals(1f, screen.findViewById<TextView>(R.id.profile_image_btn_4).alpha)
        assertEquals("", read("/users/$me/profile_pic4").getValue(String::class.java))
    }
}
