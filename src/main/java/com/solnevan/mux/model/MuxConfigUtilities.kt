/*
 * Merges a fetched mux configuration with instance settings into effective JSON config bytes, and
 * parses and checks user-entered listen addresses and base ports. Validators return a user-facing
 * message for the first problem and null when all is well.
 */
package com.solnevan.mux.model

import java.net.InetAddress

import kotlin.random.Random

import org.json.JSONObject

object MuxConfigUtilities {
    private val ipv4Regex = Regex(
        "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}" +
            "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$",
    )
    /**
     * This is only a coarse character filter with an optional %zone suffix; InetAddress does the
     * real parse.
     */
    private val ipv6Regex = Regex("^[0-9A-Fa-f:.]+(%[\\w.-]+)?$")

    /**
     * Valid(null) stands for blank input, meaning no override, and differs from Invalid.
     */
    sealed class PortInput {
        data class Valid(val port: Int?) : PortInput()
        data object Invalid : PortInput()
    }

    // Drops udp_timeout and takes local / local_port from the instance settings instead of the fetched config.
    fun buildEffectiveConfig(config: MuxInstanceConfig): ByteArray {
        val source = config.configuration.toJson()
        val result = JSONObject()
        val keys = source.keys()
        var sawLocalAddress = false
        var sawLocalPort = false

        while (keys.hasNext()) {
            val key = keys.next()
            when (key) {
                "udp_timeout" -> Unit
                "local" -> {
                    sawLocalAddress = true
                    result.put(key, config.listenAddress)
                }
                "local_port" -> {
                    sawLocalPort = true
                    // Without an override, the fetched local_port is dropped rather than copied.
                    config.basePortOverride?.let { result.put(key, it) }
                }
                else -> result.put(key, source.get(key))
            }
        }

        // local is therefore always written, while local_port is written only when an override
        // exists.
        if (!sawLocalAddress) result.put("local", config.listenAddress)
        if (!sawLocalPort) config.basePortOverride?.let { result.put("local_port", it) }

        return result.toString().toByteArray(Charsets.UTF_8)
    }

    fun validateMappingPorts(config: MuxConfiguration, basePort: Int): String? {
        if (basePort !in 1..65_535) return "基础端口必须在 1 到 65535 之间"
        if (config.offsets.isEmpty()) return "配置缺少端口映射"
        val invalid = config.offsets.any { offset ->
            val port = offset.port ?: return "配置包含无效端口映射"
            // The sum is done in Long; e.g. base 65000 plus offset 600 gives 65600, which is out
            // of range.
            val mappedPort = basePort.toLong() + port
            mappedPort !in 1L..65_535L
        }
        return if (invalid) "基础端口导致映射端口超出范围" else null
    }

    fun validateConfiguredPorts(config: MuxConfiguration, basePortOverride: Int?): String? {
        validateMappingPorts(config, config.basePort)?.let { return it }
        // An override equal to the configured base port is not checked a second time.
        return basePortOverride
            ?.takeIf { it != config.basePort }
            ?.let { validateMappingPorts(config, it) }
    }

    fun isValidListenAddress(address: String): Boolean {
        if (address.equals("localhost", ignoreCase = true) || ipv4Regex.matches(address)) return true
        if (!address.contains(':') || !ipv6Regex.matches(address)) return false
        // Malformed literals that pass the regex throw here and yield false.
        return runCatching { InetAddress.getByName(address) }.isSuccess
    }

    fun parseListenAddress(input: String): String? {
        val address = input.trim()
        return when {
            address.isEmpty() -> "localhost"
            isValidListenAddress(address) -> address
            else -> null
        }
    }

    fun parseBasePort(input: String): PortInput {
        // E.g. " 8080 " gives Valid(8080), while "0" or "70000" gives Invalid.
        if (input.isBlank()) return PortInput.Valid(null)
        return input.trim().toIntOrNull()
            ?.takeIf { it in 1..65_535 }
            ?.let(PortInput::Valid)
            ?: PortInput.Invalid
    }

    fun formatEndpoint(address: String, port: Int): String {
        // IPv6 gets brackets so the port colon is unambiguous, e.g. [::1]:8080.
        return if (address.contains(':')) "[$address]:$port" else "$address:$port"
    }

    /**
     * The upper bound is exclusive, so the last octet is 1 to 254.
     */
    fun createLoopbackAddress(): String = "127.0.1.${Random.nextInt(1, 255)}"
}
