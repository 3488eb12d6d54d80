/*
 * Writes the error text of a metrics load result to the view unchanged.
 */
package ai.grazie.indexing.code.cli.command.metrics

import ai.grazie.indexing.code.cli.view.ViewContext
import ai.grazie.indexing.code.cli.view.text

internal fun ViewContext.renderLoadError(loaded: MetricsLoadResult) {
    text(loaded.error)
}
