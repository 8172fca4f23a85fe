/*
 * Serializable record of one stop in movement, with its start and resume times kept as strings.
 */
package training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so an open stop has no resumedAt.
 */
@Serializable
@SerialName("horse.schvung.shared_library.models.NoMovementRecord")
data class NoMovement(
  var triggeredAt: String? = null,
  var resumedAt: String? = null,
) {
  override fun toString(): String {
    return "NoMovementRecord(triggeredAt=$triggeredAt, resumedAt=$resumedAt)"
  }
}
