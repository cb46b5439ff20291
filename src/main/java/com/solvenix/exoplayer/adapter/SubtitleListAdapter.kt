/*
 * Lists subtitle tracks by name and highlights one of them, starting with the first. On bind, each
 * row's root is tagged with its adapter position. onClick reads that tag, drops out-of-range
 * values, moves the highlight and hands the position with its SubtitleInfo to the callback.
 * updateSelectedItem applies the given position as is and rebinds the previous and new rows.
 */
package com.solvenix.exoplayer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvenix.exoplayer.R
import com.solvenix.exoplayer.bean.SubtitleInfo

class SubtitleListAdapter(
    private val itemList: List<SubtitleInfo>,
    private val onItemClick: (position: Int, item: SubtitleInfo) -> Unit,
) : RecyclerView.Adapter<SubtitleListAdapter.ViewHolder>(), View.OnClickListener {
    private var selectedItem = 0

    override fun getItemCount() = itemList.size

    override fun onClick(v: View?) {
        val position = v?.tag as? Int ?: return
        if (position < 0 || position >= itemCount) {
            return
        }
        updateSelectedItem(position)
        // The callback gets both the index and the item, so it has the row's groupIndex and
        // trackIndex at hand.
        onItemClick(position, itemList[position])
    }

    fun getSelectedItem(): Int = selectedItem

    fun updateSelectedItem(position: Int) {
        val previousItem = selectedItem
        selectedItem = position

        notifyItemChanged(previousItem)
        notifyItemChanged(selectedItem)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.titleTextView.text = itemList[position].name
        // The tag is the holder's bindingAdapterPosition rather than the position argument;
        // onClick reads it back.
        holder.root.tag = holder.bindingAdapterPosition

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
}
