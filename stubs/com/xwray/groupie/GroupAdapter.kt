// Stand-in for the Groupie library (com.xwray.groupie): only the members this app calls.
package com.xwray.groupie

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** Holds Items in order; each row is inflated from its Item's layout and filled by its bind. */
class GroupAdapter<VH : ViewHolder> : RecyclerView.Adapter<VH>() {

    private val items = ArrayList<Item<VH>>()
    private var onItemClickListener: OnItemClickListener? = null

    fun interface OnItemClickListener {
        fun onItemClick(item: Item<*>, view: View)
    }

    fun add(item: Item<VH>) {
        items.add(item)
        notifyItemInserted(items.size - 1)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].getLayout()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) as VH

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        item.bind(holder, position)
        holder.itemView.setOnClickListener { view -> onItemClickListener?.onItemClick(item, view) }
    }
}
