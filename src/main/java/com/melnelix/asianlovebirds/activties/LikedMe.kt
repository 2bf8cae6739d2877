/*
 * A Groupie row for the liked_me_item layout. It shows a User's name, age and country, the profile
 * id given to the constructor, and the profile image, which Picasso loads into a circular view.
 */
package com.melnelix.asianlovebirds.activties

import android.widget.TextView
import com.melnelix.asianlovebirds.R
import com.melnelix.asianlovebirds.model.User
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import de.hdodenhof.circleimageview.CircleImageView

class LikedMe(val user: User, val ProfileId: String) : Item<ViewHolder>() {

    /**
     * Views are looked up in the row's itemView and overwritten on every bind, so a recycled row
     * never keeps the text of an earlier user.
     */
    override fun bind(viewHolder: ViewHolder, position: Int) {

        // setup our UI views
        val user_Name = viewHolder.itemView.findViewById<TextView>(

            R.id.name_liked_me
        )
        user_Name.text = user.name
        val user_Age = viewHolder.itemView.findViewById<TextView>(

            R.id.age_liked_me
        )
        user_Age.text = user.age

        val user_Country = viewHolder.itemView.findViewById<TextView>(

            R.id.country_liked_me
        )
        user_Country.text = user.country

        val user_profile_id = viewHolder.itemView.findViewById<TextView>(

            R.id.profile_id_liked_me
        )
        user_profile_id.text = ProfileId

        val targetImageView = viewHolder.itemView.findViewById<CircleImageView>(R.id.image_view_profile_liked_me)
        // Picasso loads the image in the background into the circular view.
        Picasso.get().load(user.profileImageUrl).into(targetImageView)
    }

    /**
     * The layout id returned here is inflated for each row of this type.
     */
    override fun getLayout(): Int {
        return R.layout.liked_me_item
    }
}
