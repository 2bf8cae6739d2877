// Stand-in for the Groupie library (com.xwray.groupie): only the members this app calls.
package com.xwray.groupie

import android.support.v7.widget.RecyclerView
import android.view.View

open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
