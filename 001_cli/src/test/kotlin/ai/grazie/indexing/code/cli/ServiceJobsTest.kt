/*
 * Runs the embark program against a local HTTP server from startStubServer and a real git
 * repository built for each test. It covers indexing, search, repository lookup, status, doctor
 * and sign-in failures. Each test gets its own server on a free port and a repository with one
 * remote and two committed files. The embark helper passes the server URL and a token through the
 * environment and runs in the repository unless a test supplies another env or cwd.
 */
package ai.grazie.indexing.code.cli

import ai.grazie.indexing.stubs.server.startStubServer
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A git repository with a remote and two source files, in [dir]; returns [dir]. */
fun gitRepository(dir: Path, remote: String = "https://github.com/acme/shop.git"): Path {
    dir.resolve("src").createDirectories()
    dir.resolve("src/Cart.kt").writeText("class Cart {\n    val items = mutableListOf<String>()\n\n    fun addToCart(item: String) = items.add(item)\n}\n")
    dir.resolve("src/pay.js").writeText("function pay(cart) {\n  return cart.total\n}\n")
    // Creates the repository on branch main and sets a committer identity so the commit needs no
    // global git config. It then adds the remote and stages and commits both files.
    for (args in listOf(listOf("init", "-q", "-b", "main"), listOf("config", "user.name", "T"), listOf("config", "user.email", "t@example.com"),
        listOf("remote", "add", "origin", remote), listOf("add", "."), listOf("commit", "-qm", "init"))) {
        // Stderr is merged into stdout, so a failing step's check message carries git's own
        // output.
        val git = ProcessBuilder(listOf("git") + args).directory(dir.toFile()).redirectErrorStream(true).start()
        check(git.waitFor() == 0) { git.inputStream.bufferedReader().readText() }
    }
    return dir
}

/** index, search, find-repositories, status and doctor against the stand-in server started here, on a repository made here. */
class ServiceJobsTest {
    @TempDir
    lateinit var home: Path
    private lateinit var server: HttpServer
    private lateinit var repo: Path
    private lateinit var env: Map<String, String>
    /**
     * Resolved from home on every read; the program keeps its stats, config and token cache in
     * this folder.
     */
    private val app get() = home.resolve(".embark")

    @BeforeEach
    fun start() {
        // A new server is started for each test, so no index is left over from an earlier test.
        server = startStubServer(0)
        repo = gitRepository(home.resolve("repo").createDirectories())
        env = mapOf("EMBARK_SERVICES_URL" to "http://127.0.0.1:${server.address.port}", "JETBRAINS_AI_PLATFORM_TOKEN" to "t")
    }

    @AfterEach
    fun stop() = server.stop(0)

    /**
     * Named arguments let a test change the environment or the directory while keeping the other
     * default.
     */
    private fun embark(vararg args: String, env: Map<String, String> = this.env, cwd: Path = repo) = runEmbark(home, *args, env = env, cwd = cwd)

    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test
    fun `index indexes the tracked files, records it in the stats, and --silent prints nothing`() {
        // The two files written by gitRepository come out as 2 files and 2 chunks.
        val run = embark("index")
        assertEquals(0, run.exitCode, run.stderr)
        assertContains(run.stdout, "Repository: https://github.com/acme/shop.git")
        assertContains(run.stdout, "Indexed 2 files (2 chunks) of revision")
        // --silent must still exit 0 and print nothing on stdout.
        val silent = embark("index", "--silent")
        assertEquals(0 to "", silent.exitCode to silent.stdout)
        // Both runs fall on the same day, so a single day file holds both indexing events; the
        // lazy .*? ends each match at the nearest success:true.
        val stats = app.resolve("stats").listDirectoryEntries().single().readText()
        assertEquals(2, Regex("\"type\":\"indexing\".*?\"success\":true").findAll(stats).count(), stats)
    }

    @Test
    fun `search renders hits in each renderer, with path filter, limit, JSON and the reranker trace`() {
        embark("index")
        val hybrid = embark("search", "add item to cart").stdout
        assertContains(hybrid, "1. File: src/Cart.kt\n  Content:\n       1| class Cart {")
        assertContains(embark("search", "cart total", "--renderer", "code_snippet").stdout, "File: src/pay.js 0:")
        // -p narrows the hits down to that one file.
        assertEquals("1. File: src/pay.js", embark("search", "cart", "--renderer", "filenames", "-p", "src/pay.js").stdout.trim())
        val results = json(embark("search", "cart", "--limit", "1", "--json-output").stdout)["results"]!!.jsonArray
        assertEquals(1, results.size)
        // With the reranker off, only the first traced HTTP step is printed; fast adds a second
        // step and a trace id in UUID form.
        val off = embark("search", "cart", "--reranker", "off", "-v").stdout
        assertContains(off, "HTTP_CALL_0: step0=")
        assertFalse("HTTP_CALL_1" in off)
        val fast = embark("search", "cart", "--reranker", "fast", "-v").stdout
        assertContains(fast, "HTTP_CALL_1: step1=")
        assertContains(fast, "Reranker (fast): ")
        assertContains(fast, Regex("traceId=[0-9a-f-]{36}"))
        app.resolve("config.json").writeText("""{"reranker":"off"}""")   // in lower case, as `config set` shows it
        // With no --reranker flag, the value read from config.json applies.
        val configured = embark("search", "cart", "-v").stdout
        assertContains(configured, "HTTP_CALL_0: step0=")
        assertFalse("HTTP_CALL_1" in configured)
    }

    @Test
    fun `find-repositories lists matching repositories a page at a time`() {
        // --git-remote-url indexes each URL from the same checkout. app is indexed as well, so
        // there is one repository the query must not match.
        listOf("lib-a", "lib-b", "lib-c", "app").forEach { embark("index", "--git-remote-url", "https://gitlab.com/acme/$it.git") }
        // repos is another name for find-repositories. With a limit of 2, the third lib match is
        // held back, and the reply names the last shown id to pass as --start-after.
        val first = embark("repos", "lib", "--limit", "2").stdout
        assertEquals("Repositories matching 'lib':\n- gitlab.com/acme/lib-a (1 snapshots, code-blocks-v1)\n" +
            "- gitlab.com/acme/lib-b (1 snapshots, code-blocks-v1)\nMore repositories are available. Use --start-after gitlab.com/acme/lib-b",
            first.trim())
        // The next page starts after lib-b and holds the one remaining match, with no further
        // hint.
        assertEquals("Repositories matching 'lib':\n- gitlab.com/acme/lib-c (1 snapshots, code-blocks-v1)",
            embark("find-repositories", "lib", "--limit", "2", "--start-after", "gitlab.com/acme/lib-b").stdout.trim())
        assertContains(embark("repos", "zzz").stdout, "No repositories found")
    }

    @Test
    fun `status shows no index before indexing and the snapshot after, in text and JSON`() {
        assertContains(embark("status").stdout, "Repository id: github.com/acme/shop\nNo indices found for this repository.")
        assertEquals("No indices found", json(embark("status", "--json-output").stdout)["message"]!!.jsonPrimitive.content)
        embark("index")
        // The revision is printed as 12 hex digits, and the branch is main from the repository.
        assertContains(embark("status").stdout, Regex("Index: code-blocks\n  - revision [0-9a-f]{12}  created .* branches main"))
        val indices = json(embark("status", "--json-output").stdout)["indices"]!!.jsonArray
        assertEquals("code-blocks", indices.single().jsonObject["indexAlias"]!!.jsonPrimitive.content)
    }

    @Test
    fun `doctor runs every row`() {
        embark("index")
        val rows = embark("doctor").stdout
        // Five rows are OK and two are WARN: the update check, and agents, since this home has no
        // agent folders.
        listOf("[OK]     CLI version      0.1.0", "[WARN]   Update check     could not reach update channel",
            "[WARN]   Agents           no AI coding agents detected", "[OK]     Authentication   signed in",
            "[OK]     Repository       repo (https://github.com/acme/shop.git)", "[OK]     Index health     1 indices, 1 snapshots",
            "[OK]     Search           ").forEach { assertContains(rows, it) }
        assertContains(rows, "5 passed, 2 warnings.")
    }

    @Test
    fun `doctor reports the hooks setup-agent installed for Codex`() {
        // The agent folder exists before setup-agent runs with --hooks.
        home.resolve(".codex").createDirectories()
        embark("setup-agent", "--agent", "codex", "--hooks")
        assertContains(embark("doctor").stdout, "[OK]     OpenAI Codex     hooks configured")
    }

    @Test
    fun `without a token or session search, status and doctor say so`() {
        val signedOut = env - "JETBRAINS_AI_PLATFORM_TOKEN"
        for (job in listOf("search", "status")) {
            val run = embark(job, *(if (job == "search") arrayOf("cart") else emptyArray()), env = signedOut)
            // Both jobs exit 0 with nothing on stdout, and the error appears only on stderr.
            assertEquals(0 to "", run.exitCode to run.stdout)
            assertContains(run.stderr, "Error: Authentication failed: No valid JetBrains Account session. Please run `embark login`.")
        }
        val doctor = embark("doctor", env = signedOut).stdout
        assertContains(doctor, "[FAIL]   Authentication   not signed in — run: embark login")
        // With authentication failed, the search row is skipped rather than failed.
        assertContains(doctor, "[SKIP]   Search           auth required")
    }

    @Test
    fun `an unindexed repository is not found, a path outside any repository one error line`() {
        // Nothing is indexed here. The text form exits 1 with its message on stdout, while
        // --json-output exits 0 with an empty results array.
        val text = embark("search", "cart")
        assertEquals(1 to "Repository or index not found", text.exitCode to text.stdout.trim())
        val jsonRun = embark("search", "cart", "--json-output")
        assertEquals(0, jsonRun.exitCode)
        assertEquals("[]", json(jsonRun.stdout)["results"].toString())
        // home is not inside any git repository, so detection fails and stderr holds exactly one
        // non-blank line.
        val outside = embark("status", cwd = home)
        assertEquals(1, outside.exitCode)
        assertEquals(listOf("Error: Could not detect repository at '.'. Use --git-remote-url to specify manually."), outside.stderr.lines().filter { it.isNotBlank() })
    }

    @Test
    fun `a 401 drops the cached token`() {
        val cache = app.createDirectories().resolve("grazie-token-prod.json")
        // The entry expires at Long.MAX_VALUE / 2 ms, which is far in the future. With the
        // environment token removed, the run relies on this cache; the server answers 401 and the
        // cache file is deleted.
        cache.writeText("""{"token":"","expiresAtMs":${Long.MAX_VALUE / 2}}""")
        val run = embark("status", env = env - "JETBRAINS_AI_PLATFORM_TOKEN")
        assertEquals(1, run.exitCode)
        assertContains(run.stderr, "Error: HTTP 401: No credentials")
        assertFalse(cache.exists())
    }

    @Test
    fun `a path filter outside the repository searches the whole repository`() {
        embark("index")
        // The temporary folder sits under home but outside the repository, so both files come
        // back. The results are compared as a set, so their order does not matter.
        val outside = Files.createTempDirectory(home, "elsewhere").toString()
        val run = embark("search", "cart", "--renderer", "filenames", "-p", outside)
        assertEquals(setOf("1. File: src/Cart.kt", "2. File: src/pay.js"), run.stdout.lines().filter { it.isNotBlank() }.toSet())
        // An absolute path inside the repository narrows the results to that file.
        assertTrue(embark("search", "cart", "--renderer", "filenames", "-p", repo.resolve("src/pay.js").toString()).stdout.trim().endsWith("src/pay.js"))
    }
}
