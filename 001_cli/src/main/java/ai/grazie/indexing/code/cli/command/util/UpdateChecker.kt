package ai.grazie.indexing.code.cli.command.util

import ai.grazie.indexing.code.cli.BuildInfo
import ai.grazie.indexing.code.cli.config.servicesUrl
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import org.slf4j.LoggerFactory
import kotlin.io.use

object UpdateChecker {
  private val logger = LoggerFactory.getLogger(UpdateChecker::class.java)

  const val SPACE_BASE_URL =
    "https://packages.example/files/p/project/public-releases"

  /** Launch a background check. Returns a [Deferred] that resolves to the latest version or null. */
  fun checkAsync(scope: CoroutineScope): Deferred<String?> = scope.async(Dispatchers.IO + SupervisorJob()) {
    try {
      val currentVersion = BuildInfo.version
      // Dev builds never report updates.
      if (currentVersion == "dev") return@async null
      val latest = fetchLatestVersion() ?: return@async null
      if (isNewerVersion(latest, currentVersion)) latest else null
    }
    catch (e: Exception) {
      logger.debug("Update check failed: {}", e.message)
      null
    }
  }

  /** Sync point: check if the background update check found a newer version; cancels it if still running. */
  fun printUpdateNotice(updateCheck: Deferred<String?>) {
    // Waits for nothing: a check still running at this point is cancelled, so a slow network never
    // delays exit and no notice is shown.
    if (!updateCheck.isCompleted) {
      updateCheck.cancel()
      return
    }
    // getCompleted throws if the job ended in cancellation or failure; runCatching turns that into
    // null so only a found version prints.
    val newVersion = runCatching { updateCheck.getCompleted() }.getOrNull() ?: return
    System.err.println("Update $newVersion available — run: ${BuildInfo.channel} upgrade")
  }

  /** Compare semantic versions like "0.5.3" > "0.4.0". */
  fun isNewerVersion(latest: String, current: String): Boolean {
    // Parts that are not plain integers are dropped, so "1.2-rc" compares as "1.2"; missing parts
    // count as 0, making "1.0" equal to "1.0.0".
    val latestParts = latest.split(".").mapNotNull { it.toIntOrNull() }
    val currentParts = current.split(".").mapNotNull { it.toIntOrNull() }
    val maxLen = maxOf(latestParts.size, currentParts.size)
    for (i in 0 until maxLen) {
      val latestPart = latestParts.getOrElse(i) { 0 }
      val currentPart = currentParts.getOrElse(i) { 0 }
      // The first differing part decides, e.g. "0.5.3" vs "0.4.9": 5 > 4 gives true.
      if (latestPart != currentPart) return latestPart > currentPart
    }
    return false
  }

  /** Fetch latest version string from Space version.txt. Returns null on any failure. */
  suspend fun fetchLatestVersion(channel: String = BuildInfo.channel): String? {
    val url = servicesUrl("$SPACE_BASE_URL/$channel/version.txt")
    return try {
      // A fresh client per call, closed by use once the body is read; an error status throws.
      HttpClient(CIO) { expectSuccess = true }.use { client ->
        client.get(url).bodyAsText().trim()
      }
    }
    catch (e: Exception) {
      logger.debug("Failed to fetch latest version from {}: {}", url, e.message)
      null
    }
  }
}
