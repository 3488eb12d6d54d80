/*
 * Runs the mcp command as a child process over pipes, after indexing a fresh git repository
 * through a local HTTP server. JSON-RPC lines are written to the process's stdin, and one reply
 * line is read back for each call. The repository remote is removed and then re-added between
 * calls to show that the repository lookup happens again on each call. Closing stdin must end the
 * process with no further output.
 */
package ai.grazie.indexing.code.cli

import ai.grazie.indexing.stubs.server.startStubServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.test.assertContains
import kotlin.test.assertEquals

/** `mcp` over its stdio transport: JSON-RPC requests in, one JSON-RPC answer a line out. */
class McpJobTest {
    @TempDir
    lateinit var home: Path

    @Test
    fun `mcp answers initialize, code_search and find_repositories, and ends with its input`() {
        // Port 0 lets the system pick a free port, and the URL in env is built from the port the
        // server actually bound.
        val server = startStubServer(0)
        try {
            val repo = gitRepository(home.resolve("repo").createDirectories())
            val env = mapOf("EMBARK_SERVICES_URL" to "http://127.0.0.1:${server.address.port}", "JETBRAINS_AI_PLATFORM_TOKEN" to "t")
            runEmbark(home, "index", env = env, cwd = repo)
            runEmbark(home, "config", "set", "ff-multi-repo", "enabled", env = env)
            val initialize = """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2025-06-18","capabilities":{},"clientInfo":{"name":"t","version":"1"}}}"""
            // Its input is left open until the answers are read.
            val process = embarkProcess(home, "mcp", env = env, cwd = repo).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val input = process.outputStream.bufferedWriter()
            val output = process.inputStream.bufferedReader()
            // Writes every given line, flushes, and then reads exactly one reply line. A
            // notification has no id and gets no reply, so the last line passed has to be a
            // request or the read would wait forever.
            fun call(vararg lines: String) = input.run { lines.forEach { write(it + "\n") }; flush() }
                .let { Json.parseToJsonElement(output.readLine()).jsonObject }
            fun remote(vararg args: String) = ProcessBuilder(listOf("git", "remote") + args).directory(repo.toFile()).start().waitFor()
            val codeSearch = """{"jsonrpc":"2.0","id":2,"method":"tools/call","params":{"name":"code_search","arguments":{"text":"add item to cart"}}}"""
            try {
                val init = call(initialize)
                assertEquals("embark-mcp", init["result"]!!.jsonObject["serverInfo"]!!.jsonObject["name"]!!.jsonPrimitive.content)
                // A call that finds no repository is not remembered: the remote added after it is found.
                remote("remove", "origin")
                // The notification and the search are sent together, so the single line read back
                // is the search's answer.
                assertContains(call("""{"jsonrpc":"2.0","method":"notifications/initialized"}""", codeSearch).toString(), "No repositories available")
                remote("add", "origin", "https://github.com/acme/shop.git")
                val search = call(codeSearch)
                // The id prints without quotes, so it came back as the number 2, the same as in
                // the request.
                assertEquals("2", search["id"].toString())
                assertContains(search["result"]!!.jsonObject["content"]!!.jsonArray[0].jsonObject["text"]!!.jsonPrimitive.content,
                    "1. File: src/Cart.kt\n  Content:")
                val repos = call("""{"jsonrpc":"2.0","id":3,"method":"tools/call","params":{"name":"find_repositories","arguments":{"query":"shop"}}}""")
                assertEquals("Repositories matching 'shop':\n- github.com/acme/shop (1 snapshots, code-blocks-v1)",
                    repos["result"]!!.jsonObject["content"]!!.jsonArray[0].jsonObject["text"]!!.jsonPrimitive.content)
                input.close()
                // waitFor returns false if the process is still running after 30 s.
                assertEquals(true, process.waitFor(30, TimeUnit.SECONDS))
                assertEquals("", output.readText())
            } finally {
                process.destroy()
            }
            // An input that ends at once ends the program too.
            assertEquals(0, runEmbark(home, "mcp", env = env, stdin = initialize, cwd = repo).exitCode)
        } finally {
            server.stop(0)
        }
    }
}
