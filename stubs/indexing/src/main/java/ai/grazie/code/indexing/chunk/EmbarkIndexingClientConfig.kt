// Stand-in for the outside library ai.grazie.code.indexing.chunk (chunking settings), written from this tree's callers.
package ai.grazie.code.indexing.chunk

/**
 * How files are cut into chunks: blocks of at most [maxChunkLines] lines, files of at most [maxFileSizeKB] KB,
 * at most [chunksPerRequest] chunks in one request.
 */
class EmbarkIndexingClientConfig(
    val maxChunkLines: Int = 30,
    val maxFileSizeKB: Int = 512,
    val chunksPerRequest: Int = 200,
)

/**
 * The [start, end) char ranges of the blocks of [text]: runs of non-blank lines (cut after [EmbarkIndexingClientConfig.maxChunkLines]
 * lines), joined with the following runs while the block spans at most that many lines.
 */
internal fun EmbarkIndexingClientConfig.lineBlocks(text: String): List<IntRange> {
    class Block(val firstLine: Int, var lastLine: Int, val start: Int, var end: Int)
    val runs = mutableListOf<Block>()
    var open: Block? = null
    var offset = 0
    text.split('\n').forEachIndexed { line, content ->
        if (content.isBlank()) open = null
        else {
            val end = offset + content.trimEnd().length
            open?.takeIf { line - it.firstLine < maxChunkLines }?.apply { lastLine = line; this.end = end }
                ?: Block(line, line, offset, end).also { runs += it; open = it }
        }
        offset += content.length + 1
    }
    val blocks = mutableListOf<Block>()
    for (run in runs) {
        val last = blocks.lastOrNull()
        if (last != null && run.lastLine - last.firstLine < maxChunkLines) { last.lastLine = run.lastLine; last.end = run.end } else blocks += run
    }
    return blocks.map { it.start until it.end }
}
