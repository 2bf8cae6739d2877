/*
 * Groupie row for a message from the other user. bind puts the text and the sender's image into
 * left_message_row, and getLayout tells the adapter which layout to inflate.
 */
package com.melnelix.asianlovebirds.activties

import android.widget.TextView

import com.melnelix.asianlovebirds.R
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

import de.hdodenhof.circleimageview.CircleImageView

class ChatLeftItem(val text: String, val profileImage: String): Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.findViewById<TextView>(R.id.message_left).text = text

        val targetImage = viewHolder.itemView.findViewById<CircleImageView>(R.id.imageView_left)
        // Picasso loads the image asynchronously, so it can appear after the text.
        Picasso.get().load( profileImage ).into( targetImage )
    }

    override fun getLayout(): Int {
        return R.layout.left_message_row
    }
}
