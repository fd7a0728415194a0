/*
 * Chooses an instance's status color from the current theme, checking the fault flag before the
 * lifecycle state, so a faulted instance shows the error color in any state. Starting and Stopping
 * share the pending color, and all other states use the outline color. The extension applies the
 * result as a view's background tint.
 */
package com.solnevan.mux.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import androidx.appcompat.R
import com.google.android.material.color.MaterialColors
import com.solnevan.mux.model.InstanceSnapshot
import com.solnevan.mux.model.MuxInstanceState

fun statusColor(context: Context, isFaulted: Boolean, state: MuxInstanceState): Int {
    return when {
        // Each fixed color is used only when the theme lacks the attribute.
        isFaulted -> MaterialColors.getColor(context, R.attr.colorError, Color.RED)
        state == MuxInstanceState.Running -> MaterialColors.getColor(context, com.solnevan.mux.R.attr.colorStatusRunning, Color.GREEN)
        state == MuxInstanceState.Starting || state == MuxInstanceState.Stopping -> {
            MaterialColors.getColor(context, com.solnevan.mux.R.attr.colorStatusPending, Color.YELLOW)
        }
        else -> MaterialColors.getColor(context, com.google.android.material.R.attr.colorOutline, Color.GRAY)
    }
}

fun View.setStatusColor(instance: InstanceSnapshot) {
    backgroundTintList = ColorStateList.valueOf(statusColor(context, instance.isFaulted, instance.state))
}
