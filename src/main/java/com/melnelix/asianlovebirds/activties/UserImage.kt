/*
 * Groupie list item for one profile picture: each time the row is bound, Picasso loads imageUrl
 * into the ImageView of the details_image layout.
 */
package com.melnelix.asianlovebirds.activties

import android.widget.ImageView
import com.melnelix.asianlovebirds.R
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

class UserImage (val imageUrl: String): Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {
        Picasso.get().load(imageUrl).into(viewHolder.itemView.findViewById<ImageView>(R.id.details_image_recycler))
    }

    override fun getLayout(): Int {
        return R.layout.details_image
    }

}
