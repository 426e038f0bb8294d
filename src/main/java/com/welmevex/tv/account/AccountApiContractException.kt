/*
 * Reports an invalid account API response, keeping the underlying failure as its cause.
 */
package com.welmevex.tv.account

class AccountApiContractException(cause: Throwable) : Exception("Invalid account API response", cause)
