/*
 * Holds a read-only view of one mux instance and derives from its fields the flags that gate
 * toggling and refreshing, plus the status, access-code and mapping texts shown to the user. Each
 * getter recomputes from the constructor values, so a copy with a new state yields fresh texts.
 */
package com.solnevan.mux.model

import java.util.UUID

data class InstanceSnapshot(
    val id: UUID,
    val name: String,
    val accessCode: String,
    val serverAddress: String,
    val endpoint: String,
    val tcpMappings: Int,
    val udpMappings: Int,
    val state: MuxInstanceState,
    val statusDetail: String,
    val hasConnectionError: Boolean,
    val isCardEnabled: Boolean,
    val telemetry: MuxTelemetry,
    val speedUp: Long,
    val speedDown: Long,
) {
    val hasAccessCode: Boolean get() = accessCode.isNotBlank()
    val canToggle: Boolean get() = isCardEnabled
    val canRefresh: Boolean get() = hasAccessCode && isCardEnabled
    /**
     * Stopping reads as off here, though isActive below still counts it as active.
     */
    val isToggleOn: Boolean get() = state == MuxInstanceState.Starting || state == MuxInstanceState.Running
    val isActive: Boolean
        get() = state == MuxInstanceState.Starting ||
            state == MuxInstanceState.Running ||
            state == MuxInstanceState.Stopping
    val hasStatusDetail: Boolean get() = statusDetail.isNotBlank()
    /**
     * This means Error, or Running with a connection error, since && binds tighter than ||.
     */
    val isFaulted: Boolean
        get() = state == MuxInstanceState.Error ||
            state == MuxInstanceState.Running && hasConnectionError

    val stateText: String
        get() = when (state) {
            MuxInstanceState.Starting -> "启动中"
            MuxInstanceState.Running -> if (hasConnectionError) "连接异常" else "运行中"
            MuxInstanceState.Stopping -> "停止中"
            MuxInstanceState.Error -> "异常"
            MuxInstanceState.Stopped -> "已停止"
        }

    val accessCodeText: String get() = "访问码 ${formatAccessCode(accessCode)}"

    /**
     * Zero counts are left out, so 2 TCP and 0 UDP gives "2 TCP", and both zero gives an empty
     * string.
     */
    val mappingText: String
        get() = buildList {
            if (tcpMappings > 0) add("$tcpMappings TCP")
            if (udpMappings > 0) add("$udpMappings UDP")
        }.joinToString(" / ")

    companion object {
        fun formatAccessCode(accessCode: String): String {
            // Only nine-character codes are grouped in threes, e.g. 123456789 becomes 123 456 789.
            return if (accessCode.length == 9) {
                "${accessCode.substring(0, 3)} ${accessCode.substring(3, 6)} ${accessCode.substring(6)}"
            } else {
                accessCode
            }
        }
    }
}
