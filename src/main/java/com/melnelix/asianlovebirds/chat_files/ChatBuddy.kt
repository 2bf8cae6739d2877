/*
 * Groupie list item for one conversation row: Groupie inflates the layout that getLayout returns,
 * then bind fills that row with the user's name, the given profile id, the message text and the
 * user's profile image.
 */
package com.melnelix.asianlovebirds.chat_files

import com.melnelix.asianlovebirds.R
import com.melnelix.asianlovebirds.model.User
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.converation_row.view.*

class ChatBuddy(val user: User, val ProfileId:String, var textMessage:String): Item<ViewHolder>(){

    override fun bind(viewHolder: ViewHolder, position: Int) {
        viewHolder.itemView.name_active_conversation.text = user.name
        viewHolder.itemView.profile_active_conversation.text = ProfileId
        // textMessage is mutable, but a new value appears on screen only after bind runs again.
        viewHolder.itemView.message_text.text = textMessage

        //Load the User Image into imageview
        val targetImage = viewHolder.itemView.image_active_conversation
        Picasso.get().load(user.profileImageUrl).into(targetImage)
    }

    override fun getLayout(): Int {
        return R.layout.converation_row
    }


}
