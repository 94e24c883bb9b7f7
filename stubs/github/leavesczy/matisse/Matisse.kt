// Stand-in for Matisse (github.leavesczy.matisse), the media picker, which is not served: only the
// members the project calls, handing the picking to the system's own picker and camera. See the README.
package github.leavesczy.matisse

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.FileProvider
import java.io.File

enum class MediaType(val mimeTypes: Array<String>) {
    ImageOnly(arrayOf("image/*")),
    VideoOnly(arrayOf("video/*")),
    ImageAndVideo(arrayOf("image/*", "video/*")),
}

/** Loads the picker's thumbnails; the system's picker draws its own. */
interface ImageEngine

class CoilImageEngine : ImageEngine

/** A picked or captured medium. */
class MediaResource(val uri: Uri)

/** Where the camera writes: a new file shared through the FileProvider of [authority]. */
class SmartCaptureStrategy(val authority: String) {
    fun createUri(context: Context): Uri {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(context.filesDir, "Pictures")
        dir.mkdirs()
        return FileProvider.getUriForFile(context, authority, File.createTempFile("IMG_", ".jpg", dir))
    }
}

class Matisse(
    val maxSelectable: Int,
    val imageEngine: ImageEngine,
    val mediaType: MediaType,
    val captureStrategy: SmartCaptureStrategy?,
)

class MatisseCapture(val captureStrategy: SmartCaptureStrategy)

private fun cameraIntent(output: Uri) = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    .putExtra(MediaStore.EXTRA_OUTPUT, output)
    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

/** Takes one photo with the system's camera; null when cancelled. */
class MatisseCaptureContract : ActivityResultContract<MatisseCapture, MediaResource?>() {
    private var output: Uri? = null

    override fun createIntent(context: Context, input: MatisseCapture): Intent {
        val uri = input.captureStrategy.createUri(context)
        output = uri
        return cameraIntent(uri)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): MediaResource? {
        val uri = output.also { output = null }
        return if (resultCode == Activity.RESULT_OK && uri != null) MediaResource(uri) else null
    }
}

/**
 * Picks media with the system's picker, offering the camera beside it when capture is set;
 * null when cancelled.
 */
class MatisseContract : ActivityResultContract<Matisse, List<MediaResource>?>() {
    private var capture: Uri? = null
    private var maxSelectable = 1

    override fun createIntent(context: Context, input: Matisse): Intent {
        maxSelectable = input.maxSelectable
        val pick = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.mediaType.mimeTypes.singleOrNull() ?: "*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, input.mediaType.mimeTypes)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, input.maxSelectable > 1)
        val strategy = input.captureStrategy?.takeIf { input.mediaType != MediaType.VideoOnly }
        capture = strategy?.createUri(context)
        return Intent.createChooser(pick, null).apply {
            capture?.let { putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent(it))) }
        }
    }

    override fun parseResult(resultCode: Int, intent: Intent?): List<MediaResource>? {
        val captured = capture.also { capture = null }
        if (resultCode != Activity.RESULT_OK) {
            return null
        }
        val clip = intent?.clipData
        val picked = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(intent?.data)
        val uris = picked.ifEmpty { listOfNotNull(captured) }
        return uris.take(maxSelectable).map(::MediaResource).ifEmpty { null }
    }
}
