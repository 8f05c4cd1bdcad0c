/*
 * Binds a fixed list of channels to RecyclerView rows. onCreateViewHolder inflates a row and keeps
 * its name view in a ViewHolder, so the view is looked up once per row and not on every bind.
 * onBindViewHolder then fills that view from the list by position and sets a click listener for
 * the row.
 */
package com.selremex.apk.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selremex.apk.R
import com.selremex.apk.model.Channel

/**
 * One row per channel, showing its name; a click hands the channel to onChannelClick.
 */
class ChannelAdapter(
    private val channels: List<Channel>,
    private val onChannelClick: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.sidebar_channel_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params are applied.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sidebar_channel, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = channels[position]
        holder.name.text = channel.name
        // The listener is set again on every bind, so a recycled row reports the channel it shows
        // now, not the one it was first bound to.
        holder.itemView.setOnClickListener { onChannelClick(channel) }
    }

    override fun getItemCount(): Int = channels.size
}
