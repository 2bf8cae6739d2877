/*
 * Pairs a message key with a number, and defaults to an empty key and 1.
 */
package com.melnelix.asianlovebirds.activties

class ChatLog(val MessageRef: String, val number: Int) {
    constructor(): this("", 1) {}
}
