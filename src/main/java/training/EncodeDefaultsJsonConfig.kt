/*
 * Json builder block that makes encoding also write properties left at their defaults.
 */
package training

import kotlinx.serialization.json.JsonBuilder

object EncodeDefaultsJsonConfig : (JsonBuilder) -> Unit {
  override fun invoke(json: JsonBuilder) {
    json.encodeDefaults = true
  }
}
