/*
 * Contract for reading a T from an InputStream, writing one to an OutputStream, and giving a
 * default value.
 */
package datastore

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

interface Serializer<T> {
    @Throws(CorruptionException::class)
    suspend fun readFrom(input: InputStream) : T
    fun getDefaultValue() : T
    @Throws(IOException::class)
    suspend fun writeTo(t: T, output: OutputStream)
}
