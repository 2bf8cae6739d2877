package com.melnelix.asianlovebirds.activties

import android.widget.ImageView
import com.melnelix.asianlovebirds.R
import com.squareup.picasso.Picasso
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder

/**
 * One my_images row that loads imageUrl into my_profile_image through Picasso.
 */
class MyProfileImage(val imageUrl: String) : Item<ViewHolder>() {

    override fun bind(viewHolder: ViewHolder, position: Int) {

        // grab our image view

        val targetImageView = viewHolder.itemView.findViewById<ImageView>(R.id.my_profile_image)

        // load our image and set it to the target image view
        Picasso.get().load(imageUrl).into(targetImageView)
    }

    override fun getLayout(): Int {
        return R.layout.my_images
    }
}
