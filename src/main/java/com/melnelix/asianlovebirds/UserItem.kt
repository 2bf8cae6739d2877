/*
 * Groupie list row that fills the full_user_item layout with one user's display name, age,
 * country, uid and, when available, profile picture.
 */
package com.melnelix.asianlovebirds

import com.melnelix.asianlovebirds.model.User
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.full_user_item.view.*

class UserItem(val user: User, val uid: String): Item<ViewHolder>(){
    override fun bind(viewHolder: ViewHolder, position: Int) {
        // An empty nickname falls back to the user's name.
        val name = if (user.nickname.isEmpty()) user.name else user.nickname

        viewHolder.itemView.main_view_name.text = name
        viewHolder.itemView.main_view_age.text = user.age
        viewHolder.itemView.main_view_country.text = user.country + ", "
        viewHolder.itemView.user_id.text = uid

        // Picasso loads the picture only for URLs containing "https"; otherwise the image view is
        // left unchanged.
        if (user.profileImageUrl.contains("https")) {
            Picasso.get().load(user.profileImageUrl)
                .into(viewHolder.itemView.image_view_profile)
        }

    }

    override fun getLayout(): Int {
        return R.layout.full_user_item
    }
}
