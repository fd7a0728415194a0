/*
 * Lists the lifecycle phases a mux instance can be in.
 */
package com.solnevan.mux.model

enum class MuxInstanceState {
    Stopped,
    Starting,
    Running,
    Stopping,
    Error,
}
