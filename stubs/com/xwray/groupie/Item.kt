// Stand-in for the Groupie library (com.xwray.groupie): only the members this app calls.
package com.xwray.groupie

/** One row: its layout and how to fill it. */
abstract class Item<VH : ViewHolder> {

    abstract fun bind(viewHolder: VH, position: Int)

    abstract fun getLayout(): Int
}
