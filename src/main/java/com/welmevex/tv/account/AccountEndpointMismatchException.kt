/*
 * Exception whose message says a saved session belongs to another endpoint.
 */
package com.welmevex.tv.account

class AccountEndpointMismatchException : Exception("Saved account session belongs to another server endpoint.")
