/*
 * Four serializable surface kinds, which kotlinx.serialization encodes by constant name, so
 * renaming one changes the encoded data.
 */
package ai.grazie.indexing.trajectory

import kotlinx.serialization.Serializable

@Serializable
enum class EmbarkSurface {
  Mcp,
  Cli,
  Subagent,
  Hook,
}
