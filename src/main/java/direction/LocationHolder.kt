package direction

import location.stride.LocationCustom

/**
 * Holds a list of locations.
 */
class LocationHolder(val locationList: List<LocationCustom>)
