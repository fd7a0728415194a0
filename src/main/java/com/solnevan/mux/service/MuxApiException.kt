package com.solnevan.mux.service

/**
 * The config API refused a request: apiCode is its HTTP status and the message is the API's own
 * text. 404 means the access code's configuration no longer exists.
 */
class MuxApiException(val apiCode: Int, message: String) : Exception(message)
