// Stand-in for the tour's content server, which can't be had here: serves the points and the
// commentaries by id from a JSON file, on this machine's loopback. See the README.
package server

import fi.iki.elonen.NanoHTTPD
import java.io.File
import org.json.JSONObject

/**
 * Serves `GET /points` (the file's `points` array) and `GET /commentaries/{id}` (the entry of the
 * file's `commentaries` object under that id), as the tour's CommentaryApi asks for them.
 */
class ContentServer(private val content: JSONObject, port: Int = 0) : NanoHTTPD("127.0.0.1", port) {
    constructor(file: File, port: Int = 0) : this(JSONObject(file.readText()), port)

    /** The base URL that the tour is started with. */
    val url: String
        get() = "http://127.0.0.1:$listeningPort/"

    override fun serve(session: IHTTPSession): Response {
        val path = session.uri.trim('/').split('/')
        val body = when {
            session.method != Method.GET -> null
            path == listOf("points") -> content.optJSONArray("points")?.toString()
            path.size == 2 && path[0] == "commentaries" -> content.optJSONObject("commentaries")?.optJSONObject(path[1])?.toString()
            else -> null
        } ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found")
        return newFixedLengthResponse(Response.Status.OK, "application/json", body)
    }

    companion object {
        /** Runs the server: `ContentServer <content.json> [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ContentServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 0)
            server.start(SOCKET_READ_TIMEOUT, false)
            println("serving ${args[0]} at ${server.url}")
        }
    }
}
