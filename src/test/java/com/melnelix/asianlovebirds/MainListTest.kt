/*
 * Exercises MainActivity's member list and the controls around it. Filters live in static
 * MainActivity fields (FILTER, MIN_AGE, MAX_AGE, COUNTRY, SEX) that SetFilters writes and
 * MainActivity reads when launched. Tests therefore pass state either by setting those fields or
 * by launching the intent the previous screen started. Rows are compared after sorting, since
 * their order is not asserted. Sign-in and subscription gates are checked through dialogs and
 * started intents.
 */
package com.melnelix.asianlovebirds

import android.app.AlertDialog
import android.content.Intent
import android.widget.Spinner
import com.melnelix.asianlovebirds.activties.LikedList
import com.melnelix.asianlovebirds.activties.RegisterActivity
import com.melnelix.asianlovebirds.activties.SubScription
import com.melnelix.asianlovebirds.activties.UserDetailsActivity
import com.melnelix.asianlovebirds.activties.WebSiteLinks
import com.melnelix.asianlovebirds.activties.WhoLikedMe
import com.melnelix.asianlovebirds.chat_files.ActiveConversations
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MainListTest : AppCase() {

    /**
     * First-column texts, sorted so the result does not depend on load order.
     */
    private fun names(main: MainActivity) = rows(main, R.id.recycler_view_full).map { texts(it)[0] }.sorted()

    @Test
    fun listsMembersButBlockedOnesAndATapOpensDetails() {
        put("u1", member("Mali", nickname = "Mali T", age = "27"))
        put("u2", member("Jun", country = "Japan"))
        put("u3", member("Blocked", active = "BLOCKED"))
        val main = launch(MainActivity::class.java)

        assertEquals("Asian Love Birds", main.supportActionBar!!.title)
        val rows = rows(main, R.id.recycler_view_full).map { texts(it) }.sortedBy { it[0] }
        // The blocked member is absent. The first column is the nickname when one is set, and the
        // country text carries a trailing ", ".
        assertEquals(listOf(listOf("Jun", "30", "Japan, ", "u2"), listOf("Mali T", "27", "Thailand, ", "u1")), rows)

        // The row is found by its uid text in the fourth column, since row positions are not
        // fixed.
        clickRow(main, R.id.recycler_view_full, rows(main, R.id.recycler_view_full).indexOfFirst { texts(it)[3] == "u2" })
        val details = started()!!
        assertEquals(UserDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("u2", details.getStringExtra(MainActivity.PROFILE_ID))

        // a member added later shows up in the open list, not in a closed one
        val closed = leave(MainActivity::class.java)
        put("u4", member("Later"))
        idle()
        assertEquals(listOf("Jun", "Later", "Mali T"), names(main))
        // The left instance holds only u1 and u2 in userMap: u3 was blocked from the start and u4
        // came later.
        assertEquals(setOf("u1", "u2"), closed.userMap.keys)
        // one blocked or removed later leaves it
        put("u4", member("Later", active = "BLOCKED"))
        // Setting null deletes the record, and the open list drops it just as it drops one newly
        // blocked.
        db("/users/u1").setValue(null)
        idle()
        assertEquals(listOf("Jun"), names(main))
    }

    @Test
    fun setFiltersAppliesTheChosenFilterAndCancelClearsIt() {
        put("f27", member("Ann", age = "27"))
        put("f45", member("Bea", age = "45"))
        put("m30", member("Carl", sex = "Male"))
        menu(launch(MainActivity::class.java), R.id.main_menu_filter)
        // SetFilters is built from the intent the filter menu started.
        val filters = launch(SetFilters::class.java, started())
        fun choose(id: Int, value: String) = filters.findViewById<Spinner>(id).run {
            setSelection((0 until count).first { getItemAtPosition(it) == value })
        }
        choose(R.id.spinner_min_age, "25")
        choose(R.id.spinner_max_age, "40")
        choose(R.id.spinner_sex, "Female")
        // Lets the spinners' selection callbacks run before Apply reads them.
        idle()
        click(filters, R.id.apply_filters_btn)

        assertTrue(MainActivity.FILTER)
        assertEquals(listOf("25", "40", "Any", "Female"), listOf(MainActivity.MIN_AGE, MainActivity.MAX_AGE, MainActivity.COUNTRY, MainActivity.SEX))
        // Only the 27-year-old female falls within 25 to 40 and Female; the 45-year-old and the
        // male are left out.
        assertEquals(listOf("Ann"), names(launch(MainActivity::class.java, started())))

        // Cancel clears FILTER, and the MainActivity it starts lists everyone again.
        click(launch(SetFilters::class.java), R.id.cancel_btn)
        assertFalse(MainActivity.FILTER)
        assertEquals(listOf("Ann", "Bea", "Carl"), names(launch(MainActivity::class.java, started())))
    }

    @Test
    fun filterRulesOfTheList() {
        put("a", member("A18", age = "18"))
        put("b", member("B40", age = "40", country = "Japan"))
        put("c", member("C39", age = "39", sex = "Male"))
        // Sets the static filter directly and relaunches MainActivity for each case, bypassing
        // SetFilters.
        MainActivity.FILTER = true
        fun filtered(minAge: String, maxAge: String, country: String, sex: String): List<String> {
            MainActivity.MIN_AGE = minAge; MainActivity.MAX_AGE = maxAge
            MainActivity.COUNTRY = country; MainActivity.SEX = sex
            return names(launch(MainActivity::class.java))
        }
        // both age bounds are included
        assertEquals(listOf("A18", "B40", "C39"), filtered("18", "40", "Any", "Any"))
        // Both age bounds are inclusive, so a minimum of 19 drops the 18-year-old but keeps the
        // 39- and 40-year-olds.
        assertEquals(listOf("B40", "C39"), filtered("19", "99", "Any", "Any"))
        assertEquals(listOf("B40"), filtered("18", "99", "Japan", "Any"))
        assertEquals(listOf("C39"), filtered("18", "99", "Any", "Male"))
        // Country and sex must both match, and the member in Japan is not male, so the list is
        // empty.
        assertEquals(listOf<String>(), filtered("18", "99", "Japan", "Male"))
    }

    @Test
    fun setFiltersTurnsAnyIntoTheWidestBoundsAndCancelWithoutFilterOnlyCloses() {
        val filters = launch(SetFilters::class.java)
        click(filters, R.id.apply_filters_btn)
        // Apply with untouched spinners stores the widest ages, 18 and 99, and "Any" for country
        // and sex.
        assertEquals(listOf("18", "99", "Any", "Any"), listOf(MainActivity.MIN_AGE, MainActivity.MAX_AGE, MainActivity.COUNTRY, MainActivity.SEX))

        MainActivity.FILTER = false
        // Discards the start left by the previous Apply, so the null check below sees only what
        // Cancel starts.
        started()
        val second = launch(SetFilters::class.java)
        click(second, R.id.cancel_btn)
        // With no filter active, Cancel just finishes and starts nothing.
        assertTrue(second.isFinishing)
        assertEquals(null, started())

        // the highest minimum moves the maximum up to the last age
        val third = launch(SetFilters::class.java)
        // count - 1 is the last minimum age; after idle the maximum spinner has followed it, so
        // both stored bounds are 99.
        third.findViewById<Spinner>(R.id.spinner_min_age).run { setSelection(count - 1) }
        idle()
        click(third, R.id.apply_filters_btn)
        assertEquals(listOf("99", "99"), listOf(MainActivity.MIN_AGE, MainActivity.MAX_AGE))
    }

    @Test
    fun webLinksOpenInABrowser() {
        click(launch(MainActivity::class.java), R.id.web_page_btn)
        val links = launch(WebSiteLinks::class.java, started())
        val urls = listOf(R.id.web_home_page, R.id.web_privacy_policy, R.id.web_eula, R.id.web_chat_now_match).map {
            click(links, it)
            // Each link starts an ACTION_VIEW intent, and its data URI is collected for the
            // comparison below.
            started()!!.also { intent -> assertEquals(Intent.ACTION_VIEW, intent.action) }.data.toString()
        }
        assertEquals(listOf("https://www.datingapp.example", "https://www.datingapp.example/privacy-policy",
            "https://www.datingapp.example/eula", "https://www.datingapp.example/lets-chat"), urls)
    }

    @Test
    fun mainButtonsGateOnSignInAndSubscription() {
        val main = launch(MainActivity::class.java)
        // Signed out, the liked-list button asks to register, and its intent clears the task so
        // Back cannot return to the list.
        click(main, R.id.my_liked_btn)
        assertTrue(dialog().isShowing)
        press(AlertDialog.BUTTON_POSITIVE)
        val register = started()!!
        assertEquals(RegisterActivity::class.java.name, register.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, register.flags)

        // Chat checks the subscription before sign-in. Unsubscribed leads to SubScription;
        // subscribed but signed out leads to RegisterActivity.
        click(main, R.id.chat_btn)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(SubScription::class.java.name, started()!!.component!!.className)

        MainActivity.SUBSCRIPTION = true
        click(main, R.id.chat_btn)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(RegisterActivity::class.java.name, started()!!.component!!.className)

        // Who-liked-me opens with no sign-in or subscription gate.
        click(main, R.id.like_me_btn)
        assertEquals(WhoLikedMe::class.java.name, started()!!.component!!.className)

        signIn("Me")
        // After signIn the liked list opens directly, and chat with a subscription opens
        // ActiveConversations.
        click(main, R.id.my_liked_btn)
        assertEquals(LikedList::class.java.name, started()!!.component!!.className)
        MainActivity.SUBSCRIPTION = true
        click(main, R.id.chat_btn)
        assertEquals(ActiveConversations::class.java.name, started()!!.component!!.className)
    }
}
