package com.melnelix.asianlovebirds.chat_files

/**
 * The no-argument constructor sets number to 1, not 0.
 */
class ChatLog(val MessageRef: String, val number: Int){
    //Empty constructor for Oblect
    constructor(): this("", 1)

}
