/*
 * An Exception subclass that carries only a message.
 */
package errors

class ParseError(message: String) : Exception(message)
