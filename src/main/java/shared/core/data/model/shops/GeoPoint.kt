/*
 * A serializable pair of latitude and longitude, both Float.
 */
package shared.core.data.model.shops

import kotlinx.serialization.Serializable

@Serializable
data class GeoPoint(val latitude: Float, val longitude: Float)
