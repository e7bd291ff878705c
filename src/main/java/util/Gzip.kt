/*
 * Gzips a byte array in memory; use closes the stream, finishing it before the bytes are read.
 */
package util

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

fun ByteArray.gzip(): ByteArray =
    ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(this) } }.toByteArray()
