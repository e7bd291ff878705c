/*
 * Wraps a string-to-string map and exposes it unchanged as values.
 */
package payload

class ConfigData(data: Map<String, String>) {
    val values: Map<String, String> = data
}
