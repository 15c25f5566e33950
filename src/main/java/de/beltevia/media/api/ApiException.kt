/*
 * Exception that carries an integer status alongside its message text.
 */
package de.beltevia.media.api

class ApiException(val status: Int, message: String) : Exception(message)
