/*
 * Adds a new instance from a form with an access code, password, listen address and base port.
 * Edits clear their field's error, the port field's Done key and the submit button both call
 * submit, and the manager's busy flow toggles the button and spinner while the owner is started.
 * submit checks the inputs, then runs manager.add on the manager's own scope. On success it
 * empties the fields and calls onAdded. On failure it shows the returned message under the access
 * code.
 */
package com.solnevan.mux.fragment

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.solnevan.mux.databinding.LayoutAddInstanceBinding
import com.solnevan.mux.model.MuxConfigUtilities
import com.solnevan.mux.service.MuxManager
import kotlinx.coroutines.launch

/**
 * 「新增实例」表单视图。
 *
 * 自负责绑定 [LayoutAddInstanceBinding] 的输入校验（清除错误）、端口回车提交、提交按钮
 * 与忙碌态联动；添加成功后清空输入并回调 [onAdded]。
 */
class AddInstanceForm(
    private val binding: LayoutAddInstanceBinding,
    private val owner: LifecycleOwner,
    private val manager: MuxManager,
    private val onAdded: () -> Unit,
) {
    init {
        // The end icon fills the address field with the loopback address made by
        // MuxConfigUtilities.
        binding.listenAddressLayout.setEndIconOnClickListener {
            binding.listenAddress.setText(MuxConfigUtilities.createLoopbackAddress())
        }

        // Each watcher clears only its own field's error as soon as the text changes, so an error
        // from submit stays until that field is edited.
        binding.accessCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) { binding.accessCodeLayout.error = null }
        })
        binding.listenAddress.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) { binding.listenAddressLayout.error = null }
        })
        binding.basePort.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) { binding.basePortLayout.error = null }
        })
        // Only IME_ACTION_DONE is consumed; any other action returns false so the default handling
        // still runs.
        binding.basePort.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else false
        }
        binding.submit.setOnClickListener { submit() }

        owner.lifecycleScope.launch {
            // Collection stops when the owner falls below STARTED and starts again when it
            // returns, so views are only touched while visible.
            owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                manager.busy.collect { busy ->
                    binding.submit.isEnabled = !busy
                    // INVISIBLE rather than GONE keeps the spinner's space, so the layout does not
                    // shift when busy toggles.
                    binding.progress.visibility = if (busy) View.VISIBLE else View.INVISIBLE
                }
            }
        }
    }

    private fun submit() {
        // The guard covers the keyboard Done path, which still fires while the disabled button
        // would block a tap, so two adds cannot start together.
        if (manager.busy.value) return

        val code = binding.accessCode.text?.toString()?.trim().orEmpty()
        val listenAddress = binding.listenAddress.text?.toString().orEmpty()
        val basePort = binding.basePort.text?.toString().orEmpty()
        // All three checks run before returning, so every bad field shows its error at once
        // instead of one per attempt.
        var valid = true
        if (code.isEmpty()) {
            binding.accessCodeLayout.error = "请输入访问码"
            valid = false
        }
        if (MuxConfigUtilities.parseListenAddress(listenAddress) == null) {
            binding.listenAddressLayout.error = "本地监听地址必须是有效的 IP 地址"
            valid = false
        }
        val portInput = MuxConfigUtilities.parseBasePort(basePort)
        if (portInput is MuxConfigUtilities.PortInput.Invalid) {
            binding.basePortLayout.error = "端口必须在 1 到 65535 之间"
            valid = false
        }
        if (!valid) return

        // The password is not checked and may be empty.
        val password = binding.password.text?.toString().orEmpty()
        // The add runs in the manager's scope, not the owner's, so closing the form does not
        // cancel it.
        manager.scope.launch {
            val error = manager.add(code, password, listenAddress, basePort)
            // By the time add returns the owner's view may be destroyed, and then the bindings
            // must not be touched.
            if (!owner.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return@launch
            if (error != null) {
                binding.accessCodeLayout.error = error
                return@launch
            }
            // Clearing each field also fires its watcher, which clears any leftover error.
            binding.accessCode.setText(null)
            binding.password.setText(null)
            binding.listenAddress.setText(null)
            binding.basePort.setText(null)
            onAdded()
        }
    }
}
