/*
 * Base class for the Robolectric screen tests: before each test it clears the shared in-memory
 * database, signs out and resets the app's static flags, and its helpers seed members, open
 * activities, click views, menu items, rows and dialog buttons, and read data back. Helpers that
 * open or click end with idle(), since the database stub and the UI deliver callbacks through the
 * main looper.
 */
package com.melnelix.asianlovebirds

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.melnelix.asianlovebirds.activties.SelectImages
import com.melnelix.asianlovebirds.model.User
import com.squareup.picasso.PicassoProvider
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Shared setup for the app's screen tests: no members, nobody signed in, no filter. */
@RunWith(RobolectricTestRunner::class)
abstract class AppCase {

    @Before
    fun resetApp() {
        // Picasso gets its context from this provider, so it is set up before any screen loads an
        // image.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Null values delete nodes, so one update clears all five top-level trees.
        db("/").updateChildren(mapOf("users" to null, "liked-list" to null, "liked-me" to null, "user-messages" to null, "messages" to null))
        FirebaseAuth.getInstance().signOut()
        MainActivity.SUBSCRIPTION = false
        MainActivity.FILTER = false
        SelectImages.IMAGE_SELECTED = 0
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun db(path: String) = FirebaseDatabase.getInstance().getReference(path)

    /** The node at [path] as the database holds it now. */
    fun read(path: String): DataSnapshot {
        // The stub posts the first onDataChange to the main looper, so idle() must run before the
        // snapshot is read, or the !! throws.
        var snapshot: DataSnapshot? = null
        db(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(p0: DataSnapshot) { snapshot = p0 }
            override fun onCancelled(p0: DatabaseError) {}
        })
        idle()
        return snapshot!!
    }

    /**
     * Counts direct children; an absent node or a plain value gives 0.
     */
    fun count(path: String) = read(path).children.count()

    /**
     * Arguments go to User by position, in its constructor's order.
     */
    fun member(name: String, nickname: String = "", age: String = "30", country: String = "Thailand",
               sex: String = "Female", active: String = "ACTIVE", pic1: String = "", pic2: String = "") =
        User(name, nickname, "About $name", age, country, "$name@example.com", "https://storage.local/$name",
            sex, active, pic1, pic2, "", "", "", "")

    fun put(uid: String, user: User): String {
        db("/users/$uid").setValue(user)
        return uid
    }

    /** Registers and signs in an account for [name], with its /users record. */
    fun signIn(name: String): String {
        // nanoTime keeps the e-mail unique, as the auth stub rejects one already registered in the
        // process; creating the account also signs it in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("$name${System.nanoTime()}@example.com", "secret")
        return put(FirebaseAuth.getInstance().uid!!, member(name))
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    /** Opens [type], then leaves it as the back button does: paused, stopped and destroyed. */
    fun <T : Activity> leave(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { idle() }.pause().stop().destroy().get()

    /**
     * Takes the oldest Intent the app started and not yet handed out; null when there is none.
     */
    fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    fun menu(activity: Activity, id: Int) {
        shadowOf(activity).clickMenuItem(id)
        idle()
    }

    fun rows(activity: Activity, id: Int): List<View> {
        val list = activity.findViewById<RecyclerView>(id)
        // Rows get view holders only after a layout pass; rows that fall beyond the 5000-pixel
        // height get none, so findViewHolderForAdapterPosition gives null and the !! throws.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    fun clickRow(activity: Activity, id: Int, position: Int) {
        rows(activity, id)[position].performClick()
        idle()
    }

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    fun press(button: Int) {
        dialog().getButton(button).performClick()
        idle()
    }
}
