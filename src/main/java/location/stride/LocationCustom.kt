/*
 * Represents one position fix in degrees, with optional accuracy, speed, altitude, bearing and
 * gait, and measures distance to another fix. distanceTo creates a fresh InverseResult and passes
 * it to inverse, which refines lambda iteratively on the ellipsoid and writes the distance, both
 * azimuths and the radian coordinates into it. isWithinRadius uses a cheaper flat approximation
 * instead. equals and hashCode cover all nine fields.
 */
package location.stride

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class LocationCustom(
    val accuracy: Float?,
    val speed: Float?,
    var latitude: Double,
    var longitude: Double,
    val time: Double,
    val altitude: Double?,
    val bearing: Float? = null,
    val verticalAccuracyMeters: Float? = null,
    var gait: Double? = null,
) {
    /**
     * Output holder filled by inverse: distance in meters, and azimuths in degrees taken from
     * atan2, so they fall between -180 and 180.
     */
    class InverseResult(
        var distance: Float = 0F,
        var azimuth1: Float = 0F,
        var azimuth2: Float = 0F,
        var lat1: Double = 0.0, // Latitude of the first point after conversion to radians
        var lon1: Double = 0.0, // Longitude of the first point after conversion to radians
        var lat2: Double = 0.0, // Latitude of the second point after conversion to radians
        var lon2: Double = 0.0 // Longitude of the second point after conversion to radians
    )

    // A function that finds the shortest line between 2 points using the Vincenty formula
    fun inverse(
        lat1Degrees: Double,
        lon1Degrees: Double,
        lat2Degrees: Double,
        lon2Degrees: Double,
        result: InverseResult
    ) {

        /**
         * The inputs are in degrees; everything below works in radians until radToDeg converts the
         * azimuths back.
         */
        val degToRad = Math.PI / 180

        val lat1 = lat1Degrees * degToRad
        val lat2 = lat2Degrees * degToRad
        val lon1 = lon1Degrees * degToRad
        val lon2 = lon2Degrees * degToRad

        val b = 6356752.3142 // semi-minor axis
        val f = 0.0033528106718309896 // flattening
        val ePrimeSquared = 0.006739496756586903 // (a² − b²) / b²
        val radToDeg = 57.29578f

        /**
         * Caps the refinement of lambda. If the change never drops below the tolerance, the values
         * from the twentieth pass are used.
         */
        val iterationLimit = 20

        val L = lon2 - lon1

        val U1 = atan((1 - f) * tan(lat1))    // U is 'reduced latitude'
        val U2 = atan((1 - f) * tan(lat2))

        val cosU1 = cos(U1)
        val cosU2 = cos(U2)
        val sinU1 = sin(U1)
        val sinU2 = sin(U2)

        val cosU1cosU2 = cosU1 * cosU2
        val sinU1sinU2 = sinU1 * sinU2

        var sigma = 0.0
        var deltaSigma = 0.0
        var A = 0.0
        var sinLambda = 0.0
        var cosLambda = 0.0
        var cosSqAlpha: Double
        var cos2SigmaM: Double
        var sinSigma: Double
        var cosSigma: Double
        var lambda = L

        for (i in 0 until iterationLimit) {
            sinLambda = sin(lambda)
            cosLambda = cos(lambda)
            sinSigma = sqrt(
                (cosU2 * sinLambda) * (cosU2 * sinLambda)
                        + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)
            )
            cosSigma = sinU1sinU2 + cosU1cosU2 * cosLambda
            sigma = atan2(sinSigma, cosSigma)
            // For coincident points sinSigma is 0, so sinAlpha is set to 0 instead of dividing by
            // zero. sigma and deltaSigma are then 0, which yields a distance of 0.
            val sinAlpha = if (sinSigma == 0.0) {
                0.0
            } else {
                cosU1cosU2 * sinLambda / sinSigma
            }
            cosSqAlpha = 1.0 - sinAlpha * sinAlpha
            // cosSqAlpha is 0 for a line along the equator; cos2SigmaM is then forced to 0 to
            // avoid dividing by zero.
            cos2SigmaM = if (cosSqAlpha == 0.0) {
                0.0
            } else {
                cosSigma - 2.0 * sinU1sinU2 / cosSqAlpha
            }

            // A and B are series in uSquared that scale and correct the spheroidal distance; C
            // feeds the next lambda estimate.
            val uSquared = cosSqAlpha * ePrimeSquared
            A = 1 + uSquared / 16384.0 * (4096.0 + uSquared * (-768 + uSquared * (320.0 - 175.0 * uSquared)))
            val B = uSquared / 1024.0 * (256.0 + uSquared * (-128.0 + uSquared * (74.0 - 47.0 * uSquared)))
            val C = f / 16.0 * cosSqAlpha * (4.0 + f * (4.0 - 3.0 * cosSqAlpha))
            deltaSigma = B * sinSigma * (cos2SigmaM + B / 4.0 * (cosSigma * (-1.0 + 2.0 * cos2SigmaM * cos2SigmaM) - (B / 6.0 * cos2SigmaM * (-3.0 + 4.0 * sinSigma * sinSigma) * (-3.0 + 4.0 * cos2SigmaM * cos2SigmaM))))
            val lambdaNew = L + (1.0 - C) * f * sinAlpha * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1.0 + 2.0 * cos2SigmaM * cos2SigmaM)))

            // Stops once lambda changes by less than 1e-12 relative to the new value; the sigma,
            // deltaSigma and A from that pass are used for the distance.
            if (abs((lambdaNew - lambda) / lambdaNew) < 1E-12) {
                break
            }
            lambda = lambdaNew
        }

        /**
         * b is in meters, so the distance is in meters, narrowed to Float.
         */
        result.distance = (b * A * (sigma - deltaSigma)).toFloat()  // s = b.A.(σ−Δσ)

        result.azimuth1 = atan2(
            (cosU2 * sinLambda),
            (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)
        ).toFloat() * radToDeg

        result.azimuth2 = atan2(
            (cosU1 * sinLambda),
            (-sinU1 * cosU2 + sinU2 * cosU1 * cosLambda)
        ).toFloat() * radToDeg

        /**
         * Stores the radian values, not the degrees the caller passed in.
         */
        result.lat1 = lat1
        result.lat2 = lat2
        result.lon1 = lon1
        result.lon2 = lon2
    }

    /**
     * Allocates a new InverseResult on each call, so calls share no state.
     */
    fun distanceTo(dest: LocationCustom): Double {
        val res = InverseResult()
        inverse(this.latitude, this.longitude, dest.latitude, dest.longitude, res)
        return res.distance.toDouble()
    }

    /**
     * Doubles are compared with compareTo, so NaN equals NaN and 0.0 differs from -0.0. Nullable
     * fields use ==, so null matches only null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocationCustom) return false

        if (accuracy != other.accuracy) return false
        if (speed != other.speed) return false
        if (latitude.compareTo(other.latitude) != 0) return false
        if (longitude.compareTo(other.longitude) != 0) return false
        if (time.compareTo(other.time) != 0) return false
        if (altitude != other.altitude) return false
        if (bearing != other.bearing) return false
        if (verticalAccuracyMeters != other.verticalAccuracyMeters) return false
        if (gait != other.gait) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field hashes as zero, so null and 0 collide, but equals still tells them apart.
        // latitude, longitude and gait are mutable, so changing them alters the hash of a fix
        // already held in a hash set.
        var result = (accuracy ?: 0f).hashCode()
        result = 31 * result + (speed ?: 0f).hashCode()
        result = 31 * result + latitude.hashCode()
        result = 31 * result + longitude.hashCode()
        result = 31 * result + time.hashCode()
        result = 31 * result + (altitude ?: 0.0).hashCode()
        result = 31 * result + (bearing ?: 0f).hashCode()
        result = 31 * result + (verticalAccuracyMeters ?: 0f).hashCode()
        result = 31 * result + (gait ?: 0.0).hashCode()
        return result
    }

    /**
     * Checks if another location is within a given radius.
     * @param dist: The distance threshold to check against. (in meters)
     * @return true if the locations are within, false otherwise.
     */
    fun isWithinRadius(otherLoc: LocationCustom, dist: Int): Boolean {
        // Uses 111 km per degree, with longitude degrees shrunk by the cosine of this fix's
        // latitude. At latitude 60, cos is 0.5, so 0.01 degrees of longitude is 0.555 km, which
        // fails a dist of 500 m (0.5 km).
        val kmPerDegree = 111.0 // approximate kilometers per degree
        val deltaLon = cos(latitude * PI / 180.0) * kmPerDegree * (abs(longitude - otherLoc.longitude))
        val deltaLat = kmPerDegree * (abs(latitude - otherLoc.latitude))
        val delta = sqrt(deltaLon * deltaLon + deltaLat * deltaLat)
        // Compares kilometers with dist converted from meters; a distance exactly equal to the
        // radius counts as within.
        return delta <= (dist / 1000.0)
    }

    override fun toString(): String {
        return "LocationCustom(accuracy=$accuracy, speed=$speed, latitude=$latitude, longitude=$longitude, time=$time, altitude=$altitude, bearing=$bearing, verticalAccuracyMeters=$verticalAccuracyMeters, gait=$gait)"
    }
}
