/*
 * Drives UserDetailsActivity the way the lists open it, with a parcelled User and its uid as
 * extras, and checks what it shows and where each button leads. Sign-in comes from signIn and
 * subscription from the static MainActivity.SUBSCRIPTION flag. Results are read back as started
 * intents, dialogs and record counts under /liked-list and /liked-me.
 */
package com.melnelix.asianlovebirds

import android.app.AlertDialog
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.melnelix.asianlovebirds.activties.ChatActivity
import com.melnelix.asianlovebirds.activties.RegisterActivity
import com.melnelix.asianlovebirds.activties.SubScription
import com.melnelix.asianlovebirds.activties.UserDetailsActivity
import com.melnelix.asianlovebirds.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DetailsTest : AppCase() {

    private fun details(uid: String, user: User) = launch(UserDetailsActivity::class.java,
        Intent().putExtra(MainActivity.USER_KEY, user).putExtra(MainActivity.PROFILE_ID, uid))

    private fun text(activity: UserDetailsActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheProfileWithAllPhotos() {
        // pic2 holds "none", not an https URL, so the recycler shows only the main photo and pic1:
        // two items.
        val user = member("Mali", nickname = "Mali T", age = "27", pic1 = "https://storage.local/a", pic2 = "none")
        val screen = details("u1", user)
        assertEquals("Profile for: Mali", screen.supportActionBar!!.title)
        // The first text is the nickname, while the title uses the name.
        assertEquals(listOf("Mali T", "27", "About Mali", "Thailand"), listOf(R.id.details_view_name,
            R.id.details_view_age, R.id.details_view_about, R.id.details_country).map { text(screen, it) })
        // the main photo and each slot holding an https URL
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.details_recycler_view).adapter!!.itemCount)
    }

    @Test
    fun likeWritesBothListsWhenSignedIn() {
        val me = signIn("Me")
        val screen = details("them", member("Ann"))
        // One tap records the like on both sides, under the liker's list and the liked member's
        // list, then confirms with a dialog.
        click(screen, R.id.fav_btn)
        assertEquals(1, count("/liked-list/$me/them"))
        assertEquals(1, count("/liked-me/them/$me"))
        assertTrue(dialog().isShowing)
    }

    @Test
    fun likeAndChatAskSignedOutMembersToRegister() {
        val screen = details("them", member("Ann"))
        // Signed out, each button shows a dialog whose positive button opens RegisterActivity, and
        // no like is written.
        for (button in listOf(R.id.fav_btn, R.id.chat_now)) {
            click(screen, button)
            press(AlertDialog.BUTTON_POSITIVE)
            assertEquals(RegisterActivity::class.java.name, started()!!.component!!.className)
        }
        assertEquals(0, count("/liked-list"))
    }

    @Test
    fun chatNowNeedsASubscriptionThenOpensTheChat() {
        val me = signIn("Me")
        val screen = details("them", member("Ann", nickname = "Annie"))
        // Without a subscription the dialog leads to SubScription. Once the flag is set, the same
        // tap opens ChatActivity directly and also records a like.
        click(screen, R.id.chat_now)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(SubScription::class.java.name, started()!!.component!!.className)

        MainActivity.SUBSCRIPTION = true
        click(screen, R.id.chat_now)
        val chat = started()!!
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(listOf("them", "Annie", me, "https://storage.local/Ann"), listOf(MainActivity.PROFILE_ID,
            MainActivity.PROFILE_NICKNAME, MainActivity.CURRENT_USER_ID, MainActivity.PROFILE_IMAGE).map { chat.getStringExtra(it) })
        assertEquals(1, count("/liked-list/$me/them"))
    }

    @Test
    fun reportMailsTheProfileIdAndReportAndBlockAlsoBlocksIt() {
        // The record must exist so report-and-block has an active field to change to BLOCKED. A
        // plain report only starts the mail chooser and leaves the field ACTIVE.
        put("them", member("Ann"))
        val screen = details("them", member("Ann"))
        menu(screen, R.id.menu_report)
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("REPORT Profile ID them", email.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("ACTIVE", read("/users/them/active").getValue(String::class.java))

        menu(screen, R.id.menu_report_block)
        assertEquals(Intent.ACTION_CHOOSER, started()!!.action)
        assertEquals("BLOCKED", read("/users/them/active").getValue(String::class.java))
    }
}
