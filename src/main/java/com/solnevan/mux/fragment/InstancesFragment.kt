/*
 * Shows the instance list and passes each card action to the manager by instance id. onViewCreated
 * wires up the adapter, the add form and the add button. It then watches the manager's initialized
 * and snapshots flows together, and only while the view is started. Each update sets which of the
 * loading, empty and list views is visible. The binding exists only between onCreateView and
 * onDestroyView, and every view access goes through it. onEdit opens a dialog that checks all
 * three fields before it calls manager.edit.
 */
package com.solnevan.mux.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.solnevan.mux.databinding.DialogEditInstanceBinding
import com.solnevan.mux.databinding.FragmentInstancesBinding
import com.solnevan.mux.model.InstanceSnapshot
import com.solnevan.mux.model.MuxConfigUtilities
import com.solnevan.mux.muxManager
import com.solnevan.mux.utils.copyText
import com.solnevan.mux.utils.keepExpansionState
import com.solnevan.mux.view.InstanceAdapter
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class InstancesFragment : Fragment(), InstanceAdapter.Callbacks {
    private var _binding: FragmentInstancesBinding? = null
    /**
     * Throws if used outside the view's lifetime; the collector below is tied to
     * viewLifecycleOwner, so it stops before _binding is cleared.
     */
    private val binding get() = _binding!!
    /**
     * Resolved through requireContext on every use, so it throws if the fragment is not attached.
     */
    private val manager get() = requireContext().muxManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentInstancesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, for example on the back stack, so the destroyed views
        // must not stay referenced.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The app bar's expanded or collapsed state is kept in the navigation entry's saved state,
        // so it survives tab switches; nothing happens if there is no current entry.
        findNavController().currentBackStackEntry?.savedStateHandle?.let {
            binding.appBarLayout.keepExpansionState(it)
        }
        val adapter = InstanceAdapter(this)
        binding.instanceList.adapter = adapter
        // The form's completion callback is an empty lambda here.
        AddInstanceForm(binding.addForm, viewLifecycleOwner, manager) {}
        binding.addFab.setOnClickListener {
            // A second tap while the sheet is open does not stack another one.
            if (childFragmentManager.findFragmentByTag(AddInstanceSheet.TAG) == null) {
                AddInstanceSheet().show(childFragmentManager, AddInstanceSheet.TAG)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view stops and restarted when it starts again, so
            // no views are updated while the screen is hidden.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // combine emits whenever either flow changes and pairs the latest value of each,
                // so visibility and list contents never come from different updates.
                combine(manager.initialized, manager.snapshots) { initialized, snapshots -> initialized to snapshots }
                    .collect { (initialized, snapshots) ->
                        binding.loading.isVisible = !initialized
                        // For example, initialized with no snapshots shows only the empty state;
                        // not initialized shows only the loading view, whatever the snapshots are.
                        binding.emptyState.isVisible = initialized && snapshots.isEmpty()
                        binding.instanceList.isVisible = initialized && snapshots.isNotEmpty()
                        binding.addFab.isVisible = initialized && snapshots.isNotEmpty()
                        // The list is submitted even while hidden, so it is already current when
                        // it becomes visible.
                        adapter.submitList(snapshots)
                    }
            }
        }
    }

    override fun onToggle(instance: InstanceSnapshot) = manager.toggle(instance.id)

    override fun onCopyEndpoint(instance: InstanceSnapshot) = requireContext().copyText("endpoint", instance.endpoint)

    override fun onRefresh(instance: InstanceSnapshot) = manager.refresh(instance.id)

    override fun onRemove(instance: InstanceSnapshot) = manager.remove(instance.id)

    override fun onEdit(instance: InstanceSnapshot) {
        // The dialog is filled from the manager's current config, not from the snapshot; if the
        // instance is gone, no dialog opens.
        val config = manager.find(instance.id)?.config ?: return
        val dialogBinding = DialogEditInstanceBinding.inflate(layoutInflater)
        dialogBinding.name.setText(config.name)
        dialogBinding.listenAddress.setText(config.listenAddress)
        // A null override shows as an empty field.
        dialogBinding.basePort.setText(config.basePortOverride?.toString().orEmpty())
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("编辑实例")
            .setView(dialogBinding.root)
            .setPositiveButton("保存", null)
            .setNegativeButton("取消", null)
            .show()
        // Set after show so an invalid field keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The name is trimmed, so a name of only spaces counts as empty.
            val name = dialogBinding.name.text?.toString()?.trim().orEmpty()
            val listenAddress = MuxConfigUtilities.parseListenAddress(dialogBinding.listenAddress.text?.toString().orEmpty())
            val port = MuxConfigUtilities.parseBasePort(dialogBinding.basePort.text?.toString().orEmpty())
            // Each field's error is set or cleared on every tap, so all problems show at once and
            // fixed fields lose their old error.
            dialogBinding.nameLayout.error = if (name.isEmpty()) "请输入名称" else null
            dialogBinding.listenAddressLayout.error = if (listenAddress == null) "本地监听地址必须是有效的 IP 地址" else null
            dialogBinding.basePortLayout.error = if (port is MuxConfigUtilities.PortInput.Invalid) "端口必须在 1 到 65535 之间" else null
            // Past this check the port is smart-cast to Valid, so port.port can be read.
            if (name.isEmpty() || listenAddress == null || port !is MuxConfigUtilities.PortInput.Valid) return@setOnClickListener
            manager.edit(instance.id, name, listenAddress, port.port)
            // Dismissed only after a successful edit call; any failed check returns earlier and
            // leaves the dialog open.
            dialog.dismiss()
        }
    }
}
