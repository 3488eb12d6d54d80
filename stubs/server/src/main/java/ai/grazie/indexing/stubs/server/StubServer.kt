// Stand-in for the hosts the CLI and 004_server's client talk to, on this machine: the indexing server
// behind the API gateway (IndexingAPI, SearchAPI, IndexJobAPI; see IndexingService.kt), the account sign-in service
// and the licence server (AccountService.kt) and the download hosts (StaticFiles.kt).
package ai.grazie.indexing.stubs.server

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.UUID
import kotlin.system.exitProcess

/** An answer other than 200, thrown by a handler; [message] becomes the response body (and a 302's Location). */
class HttpError(val status: Int, message: String) : Exception(message)

/** One endpoint: [handle] turns the request headers and body (a GET's query string) into the response body. */
class Route(val method: String, val path: String, val handle: (Headers, String) -> ByteArray)

/** `--port N` (0: any free port); `--dir D`: the folder whose files answer every other GET. */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it.getOrNull(1) }
    val port = options["--port"]?.toIntOrNull()
    if (port == null || !options.keys.all { it == "--port" || it == "--dir" }) {
        System.err.println("Usage: java -jar stub-server.jar --port N [--dir D]")
        exitProcess(2)
    }
    val server = startStubServer(port, options["--dir"]?.let { Path.of(it) })
    println("Stand-in server listening on http://127.0.0.1:${server.address.port}")
}

/** Starts the server on 127.0.0.1:[port]; requests are handled one at a time, so the state needs no locks. */
fun startStubServer(port: Int, dir: Path? = null): HttpServer {
    val routes = (IndexingService().routes + AccountService().routes).associateBy { it.method to it.path }
    val files = dir?.toAbsolutePath()?.normalize()
    return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it, routes, files) } }
        start()
    }
}

private fun answer(exchange: HttpExchange, routes: Map<Pair<String, String>, Route>, dir: Path?) {
    exchange.responseHeaders.add("Grazie-Trace-Id", UUID.randomUUID().toString())
    val (status, body) = try {
        val (method, path) = exchange.requestMethod to exchange.requestURI.path
        val route = routes[method to path] ?: Route(method, path) { _, _ -> staticFile(dir, method, path) }
        val body = if (method == "GET") exchange.requestURI.rawQuery.orEmpty() else exchange.requestBody.readBytes().decodeToString()
        200 to route.handle(exchange.requestHeaders, body)
    } catch (e: Exception) {
        // A body that does not decode (kotlinx.serialization throws IllegalArgumentException) is the caller's fault.
        val status = (e as? HttpError)?.status ?: if (e is IllegalArgumentException) 400 else 500
        if (status == 302) exchange.responseHeaders.add("Location", e.message)
        status to (e.message ?: e.toString()).encodeToByteArray()
    }
    exchange.responseHeaders.add("Content-Type", if (status == 200) "application/json" else "text/plain; charset=utf-8")
    exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    exchange.responseBody.write(body)
}
