// Stand-in for the download hosts the CLI reads plain files from: the update channel's version.txt, the release
// files `upgrade` installs and the prompt files `setup-agent --prompts-location` fetches, served from a folder.
package ai.grazie.indexing.stubs.server

import java.nio.file.Files
import java.nio.file.Path

/** The file at the request [path] under [dir], for a GET; 404 when there is none (or no [dir]). */
fun staticFile(dir: Path?, method: String, path: String): ByteArray {
    val file = dir?.resolve(path.trimStart('/'))?.normalize()
    if (method != "GET" || file == null || !file.startsWith(dir) || !Files.isRegularFile(file)) {
        throw HttpError(404, "No endpoint $method $path")
    }
    return Files.readAllBytes(file)
}
