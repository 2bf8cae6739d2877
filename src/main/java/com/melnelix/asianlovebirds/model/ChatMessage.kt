/*
 * Immutable record of one chat message.
 */
package com.melnelix.asianlovebirds.model

class ChatMessage(val fromId: String, val text:String, val timestamp:Long, val toId: String) {
    /**
     * Defaults: empty strings, timestamp -1.
     */
    constructor(): this("", "", -1,"")
}
