package geckobridge

import android.content.Context
import fi.iki.elonen.NanoHTTPD
import java.io.IOException

/**
 * Serves the app's web files (the assets under `public/`) on localhost at [port], for a page that
 * GeckoView loads over http.
 */
class BridgeHttpServer(private val context: Context, port: Int) : NanoHTTPD("localhost", port) {
    override fun serve(session: IHTTPSession): Response {
        val path = session.uri.trimStart('/').ifEmpty { "index.html" }
        if (path.split('/').any { it == ".." }) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "forbidden")
        }
        return try {
            val input = context.assets.open("public/$path")
            newChunkedResponse(Response.Status.OK, getMimeTypeForFile(path), input)
        } catch (e: IOException) {
            newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found")
        }
    }
}
