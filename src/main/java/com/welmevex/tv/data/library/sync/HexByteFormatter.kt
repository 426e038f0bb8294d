/*
 * Formats a byte as two lowercase hex digits, for example -1 as ff.
 */
package com.welmevex.tv.data.library.sync

private object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
