/*
 * Shows InstanceSnapshot items as cards in a RecyclerView through ListAdapter. Diffing matches
 * rows by id and rebinds a row when its snapshot is no longer equal. Each ViewHolder keeps the
 * snapshot it last bound, and its listeners pass that snapshot to Callbacks, which decides what to
 * do. The on/off switch is guarded so that setting it during bind, or flipping it when toggling is
 * not allowed, never reaches onToggle.
 */
package com.solnevan.mux.view

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.solnevan.mux.databinding.ItemInstanceBinding
import com.solnevan.mux.model.InstanceSnapshot
import com.solnevan.mux.model.MuxInstanceState
import com.solnevan.mux.utils.formatBytes
import com.solnevan.mux.utils.formatSpeed

/**
 * Callbacks receive the snapshot as it was at the last bind, which may be older than the
 * instance's current state.
 */
class InstanceAdapter(
    private val callbacks: Callbacks,
) : ListAdapter<InstanceSnapshot, InstanceAdapter.ViewHolder>(DIFF) {
    interface Callbacks {
        fun onToggle(instance: InstanceSnapshot)
        fun onCopyEndpoint(instance: InstanceSnapshot)
        fun onRefresh(instance: InstanceSnapshot)
        fun onEdit(instance: InstanceSnapshot)
        fun onRemove(instance: InstanceSnapshot)
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<InstanceSnapshot>() {
            // Matching on id lets an instance keep its row while its other fields change.
            override fun areItemsTheSame(oldItem: InstanceSnapshot, newItem: InstanceSnapshot): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: InstanceSnapshot, newItem: InstanceSnapshot): Boolean {
                // Compares with ==, so any difference under InstanceSnapshot's equals rebinds the
                // row.
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ItemInstanceBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(private val binding: ItemInstanceBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Stays null until the first bind; every listener ignores input before then.
         */
        private var instance: InstanceSnapshot? = null
        /**
         * True only while bind sets the switch in code, so that change isn't taken as a user tap.
         */
        private var isBinding = false

        init {
            // A user flip calls onToggle only when toggling is allowed and the new state differs.
            // Otherwise the switch is set back to isToggleOn. For example, with canToggle false
            // and isToggleOn false, turning it on snaps it back to off. After onToggle the switch
            // keeps the user's position until a new snapshot is bound.
            binding.toggle.setOnCheckedChangeListener { button, checked ->
                val inst = instance ?: return@setOnCheckedChangeListener
                if (isBinding) return@setOnCheckedChangeListener
                if (inst.canToggle && checked != inst.isToggleOn) {
                    callbacks.onToggle(inst)
                } else {
                    button.isChecked = inst.isToggleOn
                }
            }
            binding.endpointCard.setOnClickListener {
                instance?.let(callbacks::onCopyEndpoint)
            }
            binding.refresh.setOnClickListener { instance?.let(callbacks::onRefresh) }
            binding.edit.setOnClickListener { instance?.let(callbacks::onEdit) }
            binding.remove.setOnClickListener { instance?.let(callbacks::onRemove) }
        }

        fun bind(item: InstanceSnapshot) {
            instance = item
            val state = item.state
            // Speeds show only while running; any other state shows "-" in their place.
            val running = state == MuxInstanceState.Running
            binding.status.setStatusColor(item)
            binding.status.contentDescription = item.stateText
            binding.name.text = item.name
            binding.subtitle.isVisible = item.hasAccessCode
            binding.subtitle.text = item.accessCodeText

            // The flag has to wrap the isChecked assignment, because that assignment fires the
            // checked-change listener.
            isBinding = true
            binding.toggle.isChecked = item.isToggleOn
            isBinding = false
            binding.toggle.isEnabled = item.canToggle

            binding.endpoint.text = item.endpoint
            binding.bytesUp.text = formatBytes(item.telemetry.bytesUp)
            binding.bytesDown.text = formatBytes(item.telemetry.bytesDown)
            binding.speedUp.text = if (running) formatSpeed(item.speedUp) else "-"
            binding.speedDown.text = if (running) formatSpeed(item.speedDown) else "-"
            binding.connections.text = "${item.telemetry.activeConnections} 活跃"
            binding.connectionsCreated.text = "累计 ${item.telemetry.connectionsCreated}"
            binding.errorCard.isVisible = item.hasStatusDetail
            binding.errorDetail.text = item.statusDetail

            // Refresh appears only when there is an access code, and canRefresh decides whether it
            // can be pressed.
            binding.refresh.isVisible = item.hasAccessCode
            binding.refresh.isEnabled = item.canRefresh
            binding.edit.isEnabled = item.isCardEnabled
            binding.remove.isEnabled = item.isCardEnabled
            // The busy indicator shows while the card is disabled; isInvisible keeps its space, so
            // the layout doesn't shift.
            binding.busy.isInvisible = item.isCardEnabled
        }
    }
}
