/*
 * Exception subclass with one fixed message and no cause; it takes no constructor arguments.
 */
package com.solnevan.mux.service

class MuxStopRequestedException : Exception("实例已停止")
