/*
 * Lists playback speeds as labels built from each float plus an X, e.g. 1.5 shows as 1.5X, and
 * keeps one row highlighted. Every row's click goes to this adapter's onClick. It reads the
 * position tag set on bind, checks the range, moves the highlight and passes the chosen speed to
 * the onItemClick callback. The first row is selected at start, and updateSelectedItem lets the
 * caller mark the current speed.
 */
package com.solvenix.exoplayer.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvenix.exoplayer.R

class PlaySpeedListAdapter(
    private val itemList: List<Float>,
    private val onItemClick: (item: Float) -> Unit,
) : RecyclerView.Adapter<PlaySpeedListAdapter.ViewHolder>(), View.OnClickListener {
    private var selectedItem = 0

    override fun getItemCount() = itemList.size

    override fun onClick(v: View?) {
        val position = v?.tag as? Int ?: return
        if (position < 0 || position >= itemCount) {
            return
        }
        updateSelectedItem(position)
        // Runs after the highlight has moved, so getSelectedItem already returns the new index
        // inside the callback.
        onItemClick(itemList[position])
    }

    fun getSelectedItem(): Int = selectedItem

    /**
     * Positions outside 0 until itemCount are ignored.
     */
    fun updateSelectedItem(position: Int) {
        if (position < 0 || position >= itemCount) {
            return
        }
        val previousItem = selectedItem
        selectedItem = position

        // Rebinding both rows clears the old highlight and draws the new one.
        notifyItemChanged(previousItem)
        notifyItemChanged(selectedItem)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.titleTextView.text = itemList[position].toString()+"X"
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
}
