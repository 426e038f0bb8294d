/*
 * Error from the account API; the code string also serves as the message.
 */
package com.welmevex.tv.account

class AccountApiException(
    val status: Int,
    val code: String
) : Exception(code)
