/*
 * Reads a string list front to back, one element per call. Values parse as int, long, a 0/1
 * boolean, an int that is null when the element is empty, or a nullable string marked 0 or 1.
 */
package com.welmevex.tv.ui.state

internal class Cursor(private val values: List<String>) {
    private var index = 0
    fun take(): String = values[index++]
    fun readInt() = take().toInt()
    fun readLong() = take().toLong()
    fun readBoolean() = when (take()) { "0" -> false; "1" -> true; else -> throw IllegalArgumentException() }
    fun optionalInt() = take().let { if (it.isEmpty()) null else it.toInt() }
    fun nullable() = when (val value = take()) {
        "0" -> null
        else -> if (value.startsWith("1")) value.substring(1) else throw IllegalArgumentException()
    }
    fun done() = index == values.size
}
