/*
 * Closed set of check outcomes: each subclass fixes its label and color, and callers supply only
 * the detail text.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.indexing.code.cli.view.model.Color

sealed class CheckStatus(val label: String, val color: Color, val detail: String) {
  class Ok(detail: String) : CheckStatus("OK", Color.GREEN, detail)
  class Fail(detail: String) : CheckStatus("FAIL", Color.RED, detail)
  class Warn(detail: String) : CheckStatus("WARN", Color.YELLOW, detail)
  /**
   * Shares yellow with Warn, so only the label tells them apart.
   */
  class Skip(detail: String) : CheckStatus("SKIP", Color.YELLOW, detail)
}
