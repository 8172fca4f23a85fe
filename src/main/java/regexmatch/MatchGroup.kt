/*
 * Holds one regex group's matched text and its index range.
 */
package regexmatch

import kotlin.ranges.IntRange

public data class MatchGroup(val value: String, val range: IntRange)
