/*
 * Uploads and downloads files over HTTP with OkHttp, reporting byte progress through optional
 * callbacks. Uploads resolve a URI string into a DocumentFile, wrap it in a streaming RequestBody
 * built by createRequestBody, and hand it to post, either alone or as parts of a multipart form.
 * post and download run the blocking call on the IO dispatcher. On a non-success status they throw
 * HttpResultException carrying the response headers and body text. Each call builds its own
 * OkHttpClient, so no client state is shared between requests.
 */
package com.bratetra.plugins.fileutil

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.anggrayudi.storage.file.DocumentFileCompat
import com.anggrayudi.storage.file.mimeType
import com.anggrayudi.storage.file.openInputStream
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.internal.headersContentLength
import okio.BufferedSink
import okio.source
import java.io.FileOutputStream
import java.io.File
import java.io.IOException

object FileHttpUtil {
    /**
     * The input stream is opened here rather than in writeTo, so a file that cannot be opened
     * fails before any request is built; writeTo then consumes and closes that one stream.
     */
    private fun createRequestBody(context: Context, file: DocumentFile , onProgress: ((current: Long, total: Long) -> Unit)? ): RequestBody {
        // This value is both the declared Content-Length and the total passed to onProgress.
        val contentLength = file.length()
        val source = file.openInputStream(context)?.source() ?: throw Exception("无法打开文件:${file.uri}")
        return object : RequestBody(){
            override fun contentType(): MediaType? {
                // A null mimeType leaves the request or part without a Content-Type.
                return file.mimeType?.toMediaType()
            }
            override fun writeTo(sink: BufferedSink) {
                if (onProgress!=null) source.use {
                    // Reads go straight into the sink's own buffer, and emitCompleteSegments
                    // pushes full segments onward, so progress tracks data handed to the network.
                    // If each read returns the full DEFAULT_BUFFER_SIZE of 8192 bytes, a
                    // 20000-byte file reports 8192, 16384 and 20000.
                    val buffer = sink.buffer
                    var totalBytesRead = 0L
                    // read in fixed-size chunks so progress can be reported after each one
                    var bytesRead = source.read(buffer, DEFAULT_BUFFER_SIZE.toLong()).apply { totalBytesRead+=this }
                    while (bytesRead >= 0) {
                        onProgress(totalBytesRead, contentLength)
                        sink.emitCompleteSegments()
                        bytesRead = source.read(buffer, DEFAULT_BUFFER_SIZE.toLong()).apply { totalBytesRead+=this }
                    }
                } else {
                    // Without a callback, the whole stream is copied in one writeAll.
                    source.use { sink.writeAll(it) }
                }
            }
            override fun contentLength(): Long {
                return contentLength
            }
        }
    }

    /**
     * Returns the response headers and body text as a pair. Headers is iterable as name/value
     * pairs, so toMap keeps only the last value of a repeated header name.
     */
    private suspend fun post(url: String,headers:Map<String,String>,body: RequestBody):Pair<Map<String,String>,String?> {
        val client = OkHttpClient()
        val heads = headers.toHeaders()
        val request = Request.Builder().url(url).headers(heads).post(body).build()
        val call = client.newCall(request)
        return withContext(Dispatchers.IO){
            val response = call.execute()
            val head = response.headers.toMap()
            // The body is read in full before the status check, so the thrown exception can carry
            // it.
            val body = response.body?.string()
            Pair(head, body).also {
                if (!response.isSuccessful) {
                    throw HttpResultException(it, "文件上传失败：" + response.message)
                }
            }
        }
    }
    /**
     * 下载文件
     * @param url String
     * @param path String
     * @param headers Map<String, String>
     */
    suspend fun download(url: String, path: String, headers: Map<String, String>, overwrite:Boolean,onProgress: ((current: Long, total: Long) -> Unit)?) {
        // This is a GET request. The target is opened through java.io.File, so path must be a
        // filesystem path, not a URI like the ones uploads take.
        val client = OkHttpClient()
        val heads = headers.toHeaders()
        val request = Request.Builder().url(url).headers(heads).build()
        val call = client.newCall(request)
        return withContext(Dispatchers.IO) {
            val response = call.execute()
            val file = File(path)
            if (file.exists() && file.isFile &&!overwrite) {
                // Closing the response before throwing releases its connection.
                response.close()
                throw FileAlreadyExistsException(file)
            }
            if (response.isSuccessful) {
                // headersContentLength yields -1 when the response has no Content-Length, so
                // onProgress may receive -1 as the total.
                val contentLength = response.headersContentLength()
                val body = response.body ?: throw IOException("无法获取响应body")
                body.byteStream().use { inputStream ->
                    FileOutputStream(file).use { outputStream ->
                        if (onProgress==null){
                            inputStream.copyTo(outputStream)
                        }
                        else{
                            var totalBytesRead = 0L
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            // The callback fires after each read, including the final -1 read, so
                            // the last report equals the full byte count. For a 10000-byte body,
                            // it reports 8192 and then 10000.
                            var bytesRead = inputStream.read(buffer)
                            while (bytesRead >= 0) {
                                outputStream.write(buffer, 0, bytesRead)
                                totalBytesRead += bytesRead
                                bytesRead = inputStream.read(buffer)
                                onProgress(totalBytesRead, contentLength)
                            }
                        }

                    }
                }
            } else {
                // On a failed status, any file at path is deleted before the headers and body text
                // are thrown.
                file.delete()
                throw HttpResultException(response.headers.toMap() to response.body?.string(), "文件下载失败：" + response.message)
            }
        }
    }

    suspend fun uploadFile(context: Context,
        url: String,
        fileUri: String,
        headers: Map<String, String>,
        onProgress: ((current: Long, total: Long) -> Unit)?
    ): Pair<Map<String, String>, String?> {
        // An unresolvable URI throws here, before any network work starts.
        val file = DocumentFileCompat.fromUri(context, Uri.parse(fileUri)) ?: throw Exception("无法打开文件:${fileUri}")
        val body = createRequestBody(context, file, onProgress)
        return post(url, headers, body)
    }
    suspend fun uploadMultipart(
        context: Context,
        url: String,
        files: List<Pair<String,String>>,
        headers: Map<String,String>,
        fields: List<Pair<String,String>>,
        onProgress: (key:String,current: Long, total: Long) -> Unit
    ): Pair<Map<String, String>, String?> {
        // Fields are added before files, so text parts precede file parts in the form. Duplicate
        // names in either list become separate parts.
        val multipartBody = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            for (field in fields){
                addFormDataPart(field.first, field.second)
            }
            for (file in files){
                // Each pair is a form field name and a file URI string.
                val documentFile =  DocumentFileCompat.fromUri(context, Uri.parse(file.second))!!
                val fileName = documentFile.name
                // Each part has its own stream and counter, so progress totals are per file, keyed
                // by the URI string, not for the whole form.
                val body = createRequestBody(context,documentFile){current, total->onProgress(file.second,current,total)}
                addFormDataPart(file.first, fileName,body)
            }
        }.build()
        return post(url, headers, multipartBody)
    }

}
