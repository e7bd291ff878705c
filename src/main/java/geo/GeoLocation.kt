package geo

/**
 * A location sent with remote config fetches.
 */
data class GeoLocation(val latitude: Double, val longitude: Double)
