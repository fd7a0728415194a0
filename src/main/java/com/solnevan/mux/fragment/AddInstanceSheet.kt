/*
 * Shows the add-instance form in a bottom sheet that opens fully expanded, and closes the sheet
 * once an instance is added. The binding lives only between onCreateView and onDestroyView.
 */
package com.solnevan.mux.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solnevan.mux.databinding.SheetAddInstanceBinding
import com.solnevan.mux.muxManager

class AddInstanceSheet : BottomSheetDialogFragment() {
    private var _binding: SheetAddInstanceBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = SheetAddInstanceBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (dialog as? BottomSheetDialog)?.behavior?.run {
            // Starting expanded with skipCollapsed set means the sheet never rests half open and
            // is dismissed straight from expanded.
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }

        // Only the top padding of the form root is set to zero; left, right and bottom keep their
        // values.
        binding.addForm.root.setPadding(
            binding.addForm.root.paddingLeft,
            0,
            binding.addForm.root.paddingRight,
            binding.addForm.root.paddingBottom,
        )

        // The form is not kept in a field; the listeners it installs on the views keep it alive
        // for as long as the view exists.
        AddInstanceForm(
            binding = binding.addForm,
            owner = viewLifecycleOwner,
            manager = requireContext().muxManager,
            onAdded = { dismissAllowingStateLoss() },
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        const val TAG = "add_instance"
    }
}
