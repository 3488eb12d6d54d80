/*
 * End-to-end tests of the account and upgrade commands, each run as its own JVM through
 * embarkProcess or runEmbark against a local HTTP server serving files from `home/files`. start()
 * binds the server to a free port before every test and hands its address to the CLI through
 * EMBARK_SERVICES_URL in env, and stop() closes it afterwards, so tests share no server or home. A
 * test controls what the CLI sees by writing served files with file() and by editing the saved
 * account.
 */
package ai.grazie.indexing.code.cli

import ai.grazie.indexing.code.cli.auth.JBAccountData
import ai.grazie.indexing.code.cli.auth.JwtUtils
import ai.grazie.indexing.code.cli.command.util.UpdateChecker
import ai.grazie.indexing.stubs.server.startStubServer
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.createParentDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** login, logout, upgrade and the update notice, run against the stand-in server with its files in `home/files`. */
class AccountJobsTest {
    @TempDir
    lateinit var home: Path
    private lateinit var server: HttpServer
    private lateinit var env: Map<String, String>
    private val app get() = home.resolve(".embark")
    private val auth get() = app.resolve("auth-prod.json")
    /**
     * Server path of the update channel file; a test writes a version string here to set what
     * upgrade, status and doctor treat as the latest release.
     */
    private val channel = "/files/p/project/public-releases/embark/version.txt"

    @BeforeEach
    fun start() {
        // Port 0 lets the OS pick a free port, read back from server.address on the next line.
        server = startStubServer(0, home.resolve("files"))
        // Only commands that talk to the services get env; logout runs without it.
        env = mapOf("EMBARK_SERVICES_URL" to "http://127.0.0.1:${server.address.port}")
    }

    /**
     * stop(0) closes the server without waiting for open exchanges to finish.
     */
    @AfterEach
    fun stop() = server.stop(0)

    /**
     * Server paths begin with a slash, so "files$path" maps the channel path to a file under
     * home/files; parent folders are created first.
     */
    private fun file(path: String, text: String) = home.resolve("files$path").createParentDirectories().writeText(text)

    /**
     * Throws if the auth file is absent, so it is only called after a run that saves an account.
     */
    private fun account() = Json.decodeFromString(JBAccountData.serializer(), auth.readText())

    /** `login`, with [browser] handed the sign-in URL as soon as it is printed. */
    private fun login(browser: (String) -> Unit): EmbarkRun {
        val process = embarkProcess(home, "login", env = env).start()
        try {
            // Lines are handled as they arrive, so the callback gets the sign-in URL while login
            // is still running; any line starting with http counts as that URL.
            val stdout = process.inputStream.bufferedReader().lineSequence()
                .onEach { if (it.startsWith("http")) browser(it) }.joinToString("\n")
            // The 60-second wait only starts after stdout has closed, which happens when the
            // process ends.
            check(process.waitFor(60, TimeUnit.SECONDS)) { "login did not finish" }
            return EmbarkRun(process.exitValue(), stdout, process.errorStream.bufferedReader().readText())
        } finally {
            // destroy in finally ends the child even when the callback or a check throws.
            process.destroy()
        }
    }

    @Test
    fun `login saves the account and the licence check refuses, an expired account is refreshed at the token path`() {
        // Fetching the sign-in URL plays the browser's part, and the server's answer completes
        // sign-in.
        val run = login { url -> URI(url).toURL().readText() }
        assertEquals(1, run.exitCode)
        assertContains(run.stderr, "Failed to fetch licenses with 403 Forbidden")
        val first = account()
        assertNotNull(JwtUtils.expirationMs(first.idToken!!))

        // Rewriting issuedAt to 0 makes the saved account expired, so the next status must refresh
        // it before the licence step fails again.
        auth.writeText(auth.readText().replace(Regex("\"issuedAt\": \\d+"), "\"issuedAt\": 0"))
        val status = runEmbark(home, "status", env = env)
        assertContains(status.stderr, "Authentication failed: Failed to fetch licenses with 403 Forbidden")
        val refreshed = account()
        assertFalse(refreshed.isExpired)
        // A changed refresh token shows the refresh result was written back to the auth file.
        assertNotEquals(first.refreshToken, refreshed.refreshToken)
    }

    @Test
    fun `a callback with another state ends login without an account`() {
        val run = login { url ->
            val callback = URLDecoder.decode(url.substringAfter("redirect_uri=").substringBefore("&"), "UTF-8")
            // The callback address is taken from the redirect_uri query parameter; calling it with
            // a state other than the one login sent must be answered with the mismatch text.
            assertEquals("Authorization failed: state mismatch", URI("$callback/?code=c&state=other").toURL().readText())
        }
        assertEquals(1, run.exitCode)
        assertContains(run.stderr, "OAuth error: state mismatch")
        assertFalse(auth.exists())
    }

    @Test
    fun `even a cached licence gets no token, the licence exchange refuses`() {
        Files.createDirectories(app)
        // An account issued now, together with a cached licence id, lets status reach the token
        // exchange, whose 403 is the error reported.
        auth.writeText(Json.encodeToString(JBAccountData.serializer(),
            JBAccountData("a", "r", "h.p.s", 3600, "Bearer", "", System.currentTimeMillis())))
        app.resolve("licenses-prod.json").writeText("""[{"licenseId":"L-1"}]""")
        val status = runEmbark(home, "status", env = env)
        assertContains(status.stderr, "Grazie token exchange failed with 403 Forbidden")
        assertFalse(app.resolve("grazie-token-prod.json").exists())
    }

    @Test
    fun `logout removes every session file and is harmless again`() {
        // Names with both prod and stgn suffixes, so logout is checked against files of either
        // environment.
        val names = listOf("token-prod.json", "auth-prod.json", "licenses-stgn.json", "grazie-token-prod.json", "daemon-token-stgn.json")
        Files.createDirectories(app)
        names.forEach { app.resolve(it).writeText("{}") }
        assertEquals("Logged out.", runEmbark(home, "logout").stdout.trim())
        assertTrue(names.none { app.resolve(it).exists() })
        val again = runEmbark(home, "logout")
        assertEquals(0, again.exitCode)
        assertEquals("Not logged in.", again.stdout.trim())
    }

    @Test
    fun `upgrade checks, installs this platform's release file or a chosen version, and stops when up to date`() {
        // os and arch build the release file name the upgrade command requests on this machine;
        // only macos versus linux and arm64 versus x64 are told apart.
        val os = System.getProperty("os.name").lowercase().let { if ("mac" in it) "macos" else "linux" }
        val arch = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "arm64" else "x64"
        fun release(version: String) = "/files/p/releases/embark/v$version/embark-native-$os-$arch-$version"
        val binary = home.resolve(".embark/bin/embark_binary")
        file(channel, "99.0.0\n")
        file(release("99.0.0"), "#!/bin/sh\necho 99.0.0\n")
        file(release("0.0.1"), "#!/bin/sh\necho 0.0.1\n")

        // --check only reports the version step; the next line confirms nothing was installed.
        assertContains(runEmbark(home, "upgrade", "--check", env = env).stdout, "Embark ${BuildInfo.version} → 99.0.0")
        assertFalse(binary.exists())
        // An install in the legacy ~/.bin moves; that folder stays on PATH after the new one, other lines are kept.
        home.resolve(".bin").createDirectories().resolve("embark_binary").writeText("old")
        // The PATH line names the legacy folder and the alias line names a file inside it; only
        // the PATH entry may change.
        val rc = "export PATH=\"$home/.bin:\$PATH\"\nalias mt=$home/.bin/mytool\n"
        home.resolve(".bashrc").writeText(rc)
        assertContains(runEmbark(home, "upgrade", env = env).stdout, "Upgraded to 99.0.0.")
        // The first occurrence of the legacy path gains the new bin folder in front of it, so both
        // stay on PATH; the alias line is left as it was.
        assertEquals(rc.replaceFirst("$home/.bin", "$home/.embark/bin:$home/.bin"), home.resolve(".bashrc").readText())
        assertEquals("#!/bin/sh\necho 99.0.0\n", binary.readText())
        assertTrue(Files.isExecutable(binary))
        // A chosen version is installed even when it is older than the one on the channel.
        runEmbark(home, "upgrade", "--version", "0.0.1", env = env)
        assertEquals("#!/bin/sh\necho 0.0.1\n", binary.readText())
        val missing = runEmbark(home, "upgrade", "--version", "0.0.2", env = env)
        assertEquals(1, missing.exitCode)
        assertContains(missing.stderr, "Failed to download binary")
        // Once the channel holds the running version, a plain upgrade reports that it is already
        // up to date.
        file(channel, BuildInfo.version)
        assertContains(runEmbark(home, "upgrade", env = env).stdout, "already on the latest version")
    }

    @Test
    fun `status and doctor tell of a newer version on the update channel`() {
        file(channel, "99.0.0")
        // A platform token lets status and doctor run without the account flow.
        val token = env + ("JETBRAINS_AI_PLATFORM_TOKEN" to "t")
        val status = runEmbark(home, "status", "--git-remote-url", "https://github.com/acme/shop.git", env = token)
        assertContains(status.stderr, "Update 99.0.0 available — run: embark upgrade")
        assertContains(runEmbark(home, "doctor", env = token).stdout, "99.0.0 available — run: embark upgrade")
    }

    @Test
    fun `isNewerVersion compares numeric parts in order, missing parts as 0`() {
        assertTrue(UpdateChecker.isNewerVersion("0.10.0", "0.9.9"))
        assertTrue(UpdateChecker.isNewerVersion("1.0.1", "1.0"))
        assertFalse(UpdateChecker.isNewerVersion("1.0", "1.0.0"))
        assertFalse(UpdateChecker.isNewerVersion("1.2-rc", "1.2"))
        assertFalse(UpdateChecker.isNewerVersion("0.4.9", "0.5.3"))
    }
}
