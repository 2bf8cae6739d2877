/*
 * Covers the screens built from per-user index nodes: the liked list, who liked me, active
 * conversations and the chat itself. Each test writes profile records, index entries and messages,
 * launches the screen and compares row texts. Index entries whose uid has no /users record are
 * expected to be left out. The closed instances obtained through leave check that an open screen
 * picks up later writes while one that has been left does not.
 */
package com.melnelix.asianlovebirds

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import com.melnelix.asianlovebirds.activties.ChatActivity
import com.melnelix.asianlovebirds.activties.LikedList
import com.melnelix.asianlovebirds.activties.SubScription
import com.melnelix.asianlovebirds.activties.UserDetailsActivity
import com.melnelix.asianlovebirds.activties.WhoLikedMe
import com.melnelix.asianlovebirds.chat_files.ActiveConversations
import com.melnelix.asianlovebirds.model.ChatMessage
import com.melnelix.asianlovebirds.model.User
import org.junit.Assert.assertEquals
import org.junit.Test

/** The liked list, who liked me, the chat and the active chats. */
class ListsTest : AppCase() {

    /**
     * Extras come back in a fixed order (id, nickname, image, current user), so every expected
     * list must use that order.
     */
    private fun chatExtras(intent: Intent) = listOf(MainActivity.PROFILE_ID, MainActivity.PROFILE_NICKNAME,
        MainActivity.PROFILE_IMAGE, MainActivity.CURRENT_USER_ID).map { intent.getStringExtra(it) }

    /** A later like under [node] adds one row to the [open] list and none to a closed one. */
    private fun <T : Activity> laterLikeIsListedOnlyWhileOpen(open: T, node: String, list: Int, first: String) {
        // closed is a second instance of the same screen obtained through leave; it must stop
        // updating while open keeps its listener.
        val closed = leave(open.javaClass)
        put("cat", member("Cat"))
        // The listing keys on the uid child under the node; what is pushed beneath it is not read
        // by these assertions.
        db("$node/cat").push().setValue(1)
        idle()
        // Sorted because row order is not asserted: the open list holds the earlier row plus the
        // new one.
        assertEquals(listOf(first, "Cat"), rows(open, list).map { texts(it)[0] }.sorted())
        assertEquals(1, rows(closed, list).size)
    }

    /**
     * Writes one message with timestamp 1 and returns its push key, which callers add under
     * /user-messages to index it.
     */
    private fun say(from: String, to: String, text: String) =
        db("/messages").push().apply { setValue(ChatMessage(from, text, 1L, to)) }.key!!

    @Test
    fun likedListRowOpensTheChatOnlyWhenSubscribed() {
        val me = signIn("Me")
        put("ann", member("Ann", nickname = "Annie"))
        db("/liked-list/$me/ann").push().setValue(1)
        // ghost has no /users record, so the list shows one row: name, age, country and uid.
        db("/liked-list/$me/ghost").push().setValue(1)
        val list = launch(LikedList::class.java)
        assertEquals(listOf("Ann", "30", "Thailand", "ann"), texts(rows(list, R.id.recycler_view_liked).single()))

        clickRow(list, R.id.recycler_view_liked, 0)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(SubScription::class.java.name, started()!!.component!!.className)

        MainActivity.SUBSCRIPTION = true
        // With the flag set, tapping the row opens the chat with the partner's nickname and image.
        clickRow(list, R.id.recycler_view_liked, 0)
        val chat = started()!!
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(listOf("ann", "Annie", "https://storage.local/Ann", me), chatExtras(chat))
        laterLikeIsListedOnlyWhileOpen(list, "/liked-list/$me", R.id.recycler_view_liked, "Ann")
    }

    @Test
    fun whoLikedMeRowOpensThatProfile() {
        val me = signIn("Me")
        put("bob", member("Bob", sex = "Male"))
        // A blocked liker and one without a record are both dropped, leaving one row.
        put("gone", member("Gone", active = "BLOCKED"))
        db("/liked-me/$me/bob").push().setValue(1)
        db("/liked-me/$me/gone").push().setValue(1)
        db("/liked-me/$me/ghost").push().setValue(1)
        val list = launch(WhoLikedMe::class.java)
        assertEquals(listOf("Bob", "30", "Thailand", "bob"), texts(rows(list, R.id.liked_me_recycler).single()))

        clickRow(list, R.id.liked_me_recycler, 0)
        val details = started()!!
        assertEquals(UserDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("bob", details.getStringExtra(MainActivity.PROFILE_ID))
        assertEquals("Bob", details.getParcelableExtra<User>(MainActivity.USER_KEY)!!.name)
        laterLikeIsListedOnlyWhileOpen(list, "/liked-me/$me", R.id.liked_me_recycler, "Bob")
    }

    @Test
    fun chatShowsBothSidesAndSendingIndexesTheMessageForBoth() {
        val me = signIn("Me")
        say("ann", me, "hi from Ann")
        say(me, "ann", "hello Ann")
        // A message between the member and a third party must not show in this chat.
        say("bob", me, "not in this chat")
        val withAnn = Intent().putExtra(MainActivity.PROFILE_ID, "ann").putExtra(MainActivity.CURRENT_USER_ID, me)
            .putExtra(MainActivity.PROFILE_IMAGE, "https://storage.local/Ann").putExtra(MainActivity.PROFILE_NICKNAME, "Annie")
        val chat = launch(ChatActivity::class.java, withAnn)
        val closed = leave(ChatActivity::class.java, withAnn)
        assertEquals("Chat with: Annie", chat.supportActionBar!!.title)
        // Each row becomes [isLeft, texts...]. A row holding message_left is the partner's
        // message; the member's own messages give false.
        fun shown() = rows(chat, R.id.message_recycler).map { listOf(it.findViewById<android.view.View>(R.id.message_left) != null) + texts(it) }
        assertEquals(listOf(listOf(true, "hi from Ann"), listOf(false, "hello Ann")), shown())

        chat.findViewById<EditText>(R.id.message_text).setText("see you")
        // Sending appends the message on the right and clears the input. It also stores the
        // message under /messages and indexes its key under both users' paths, while the left
        // instance keeps its two rows.
        click(chat, R.id.send_btn)
        assertEquals(listOf(false, "see you"), shown().last())
        assertEquals(2, closed.adapter.itemCount)
        assertEquals("", chat.findViewById<EditText>(R.id.message_text).text.toString())
        // Push keys sort by creation time, so the last child of /messages is the one just sent.
        val sent = read("/messages").children.last()
        assertEquals(listOf(me, "see you", "ann"), sent.getValue(ChatMessage::class.java)!!.run { listOf(fromId, text, toId) })
        for (path in listOf("/user-messages/$me/ann", "/user-messages/ann/$me")) {
            assertEquals(listOf(sent.key), read(path).children.map { it.key })
        }
    }

    @Test
    fun activeChatsShowPartnersWithTheLastMessageAndOpenTheChat() {
        val me = signIn("Me")
        put("ann", member("Ann", nickname = "Annie"))
        for (text in listOf("first", "last words")) {
            // Each message key is indexed under the member's path for this partner; the row is
            // expected to show the later one, "last words".
            db("/user-messages/$me/ann").updateChildren(mapOf(say("ann", me, text) to 1))
        }
        // a listed message that is gone and a partner with no profile are passed over
        db("/user-messages/$me/ann").updateChildren(mapOf("-missing" to 1))
        db("/user-messages/$me/ghost").updateChildren(mapOf(say("ghost", me, "boo") to 1))
        val chats = launch(ActiveConversations::class.java)
        assertEquals(listOf("Ann", "last words", "ann"), texts(rows(chats, R.id.active_converation_recycler).single()))

        clickRow(chats, R.id.active_converation_recycler, 0)
        val chat = started()!!
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(listOf("ann", "Annie", "https://storage.local/Ann", me), chatExtras(chat))

        // a new partner shows up in the open list, not in a closed one
        val closed = leave(ActiveConversations::class.java)
        put("bob", member("Bob"))
        db("/user-messages/$me/bob").updateChildren(mapOf(say("bob", me, "hey") to 1))
        idle()
        // The open list now shows the earlier partner and the new one, while the closed one still
        // holds only its first.
        assertEquals(2, rows(chats, R.id.active_converation_recycler).size)
        assertEquals(1, closed.adapter.itemCount)
    }
}
