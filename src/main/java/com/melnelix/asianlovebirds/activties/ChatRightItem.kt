/*
 * Groupie row for a message the current user sent. bind fills in only the text of
 * right_message_row, and profileImage is stored but never shown.
 */
package com.melnelix.asianlovebirds.activties

import android.widget.TextView

import com.melnelix.asianlovebirds.R
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class ChatRightItem (val text: String, val profileImage: String): Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.message_right).text = text
    }

    override fun getLayout(): Int {
        return R.layout.right_message_row
    }
}
