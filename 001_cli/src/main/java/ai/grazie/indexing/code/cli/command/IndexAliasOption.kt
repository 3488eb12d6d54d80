/*
 * Turns index alias text from command-line options into IndexAlias values, rejecting unknown ids
 * with the list of known ones, and resolves the configured default alias the same way.
 */
package ai.grazie.indexing.code.cli.command

import ai.grazie.code.indexing.model.IndexAlias
import com.github.ajalt.clikt.parameters.options.NullableOption
import com.github.ajalt.clikt.parameters.options.convert

internal fun NullableOption<String, String>.indexAlias(): NullableOption<IndexAlias, IndexAlias> {
    return convert(metavar = "INDEX_ALIAS") { value ->
        IndexAlias.fromId(value)
            ?: fail("Unknown index alias '$value'. Expected one of: ${IndexAlias.knownIds.joinToString()}")
    }
}

/**
 * Computed on each access; an unknown SearchDefaults.INDEX_ALIAS throws IllegalStateException
 * rather than a CLI usage error.
 */
internal val defaultIndexAlias: IndexAlias get() {
    return IndexAlias.fromId(SearchDefaults.INDEX_ALIAS)
        ?: error("Unknown default index alias: ${SearchDefaults.INDEX_ALIAS}")
}
