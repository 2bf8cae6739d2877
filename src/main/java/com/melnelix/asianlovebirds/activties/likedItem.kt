/*
 * A Groupie list row that fills the liked_item layout with a user's name, age, country and profile
 * id, and loads the profile image URL into its image view with Picasso.
 */
package com.melnelix.asianlovebirds.activties

import com.melnelix.asianlovebirds.R
import com.melnelix.asianlovebirds.model.User
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.liked_item.view.*

class likedItem(  val user: User, val ProfileId: String): Item<ViewHolder>()
{
    override fun bind(viewHolder: ViewHolder, position: Int) {

        viewHolder.itemView.name_liked_list.text = user.name
        viewHolder.itemView.age_liked_list.text = user.age
        viewHolder.itemView.country_liked_list.text = user.country
        viewHolder.itemView.profile_id_liked_list.text = ProfileId


        // Picasso loads the image in the background, while the text fields above are set at once.
        Picasso.get().load(user.profileImageUrl)
            .into(viewHolder.itemView.image_view_profile_liked_list)

    }

    override fun getLayout(): Int {
        return R.layout.liked_item
    }
}
