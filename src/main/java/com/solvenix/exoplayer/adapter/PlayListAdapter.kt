/*
 * Shows a list of titles in a RecyclerView and highlights one selected row. The selected row gets
 * the blue background and the others get the gray border. On bind, each row's root view is tagged
 * with its position. The shared click handler reads that tag, moves the selection, then passes the
 * position and title to the registered listener. The selection starts at index 0 and can also be
 * moved from outside through updateSelectedItem.
 */
package com.solvenix.exoplayer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvenix.exoplayer.R

class PlayListAdapter(
    private val itemList: List<String>
) : RecyclerView.Adapter<PlayListAdapter.ViewHolder>(), View.OnClickListener {
    /**
     * Optional; a click still moves the selection when no listener is set.
     */
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * Index of the highlighted row; it starts at 0 whatever the list size.
     */
    private var selectedItem = 0

    override fun getItemCount() = itemList.size

    override fun onClick(v: View?) {
        // A view without an Int tag is ignored.
        val position = v?.tag as? Int ?: return
        updateSelectedItem(position)
        onItemClickListener?.onItemClick(position, itemList[position])
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    fun getSelectedItem(): Int = selectedItem

    /**
     * Out-of-range positions are ignored. Both the old and new rows are rebound so one loses and
     * the other gains the highlight, e.g. moving from 2 to 5 rebinds rows 2 and 5.
     */
    fun updateSelectedItem(position: Int) {
        if (position < 0 || position >= itemCount) {
            return
        }
        val previousItem = selectedItem
        selectedItem = position

        notifyItemChanged(previousItem)
        notifyItemChanged(selectedItem)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.titleTextView.text = itemList[position]
        // onClick reads this tag back to find the row's index.
        holder.root.tag = position

        if (position==selectedItem) {
            holder.root.setBackgroundResource(R.drawable.bg_rounded_blue)
        } else {
            holder.root.setBackgroundResource(R.drawable.bg_border_rounded_gray)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.play_list_item, parent, false).also {
                it.setOnClickListener(this)
            }
        return ViewHolder(view)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.title)
        val root: View = view.findViewById(R.id.root)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int, title: String)
    }
}
