package ai.grazie.indexing.code.cli.command.metrics.parser

import java.util.concurrent.atomic.AtomicInteger

/**
 * Thread-safe progress bar for the session scan. Renders to STDERR only, using a
 * single-line carriage-return trick when the console is attached; falls back to silence
 * when not (`console == null`).
 *
 * Built-in throttle keeps repaint cost trivial.
 */
internal class ScanProgress(private val total: Int) {
  private val done = AtomicInteger(0)
  @Volatile private var lastRenderMs = 0L
  @Volatile private var spinnerIdx = 0

  fun step() {
    // The atomic counter keeps concurrent steps from losing counts, though the repaints themselves
    // may interleave.
    val n = done.incrementAndGet()
    render(n)
  }

  fun finish() {
    if (!ENABLED) return
    // Clear the bar line so downstream output starts cleanly.
    System.err.print("\r\u001B[2K")
    System.err.flush()
  }

  private fun render(n: Int) {
    // A zero or negative total returns early, which also avoids division by zero below.
    if (!ENABLED || total <= 0) return
    val now = System.currentTimeMillis()
    // Throttle to one repaint per 80 ms, but always paint the final 100%.
    if (n != total && now - lastRenderMs < 80) return
    lastRenderMs = now

    // The spinner index is unsynchronized, so racing threads may repeat a frame; that only affects
    // the picture.
    val s = SPINNER[spinnerIdx++ % SPINNER.size]
    // Integer math rounds down, for example 7 of 9 gives 77%; the clamp holds it at 100% if steps
    // exceed total.
    val pct = (n * 100 / total).coerceAtMost(100)
    // With width 24, 7 of 9 fills 168/9 = 18 cells and leaves 6 dots.
    val filled = (n * BAR_WIDTH / total).coerceAtMost(BAR_WIDTH)
    val bar = "█".repeat(filled) + "·".repeat(BAR_WIDTH - filled)
    System.err.print("\r$s Scanning sessions [$bar] $pct%  $n/$total")
    System.err.flush()
  }

  companion object {
    private const val BAR_WIDTH = 24
    private val SPINNER = charArrayOf('⠋', '⠙', '⠹', '⠸', '⠼', '⠴', '⠦', '⠧', '⠇', '⠏')
    // Only render when a console is attached.
    private val ENABLED: Boolean = System.console() != null
  }
}
