// Stand-in for a geoid gravity-model library (spherical-harmonic model of the given maximum degree,
// optionally normalised). The app only creates one when it starts and computes nothing with it.
package geoid

class GravitationalModel(maxDegree: Int, normalized: Boolean)
