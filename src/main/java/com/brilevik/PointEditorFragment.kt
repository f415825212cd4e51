/*
 * Edits one stored point: it shows the point's name, creation date, coordinates and comment, plus
 * either a photo or a short video, and lets the user rename the point, copy its coordinates, and
 * capture or delete media. The point arrives through the newInstance arguments. The comment and
 * media paths are read from PointDBHelper when the view is created and again on every resume, and
 * every media change writes the whole record back through savePointExtraData. Capture goes through
 * the camera app: a temp file in external app storage is handed over, its path is remembered
 * across recreation, and onActivityResult either copies it to a fixed per-point file in internal
 * filesDir or deletes it. updateMediaUI alone decides whether photo, video or the empty state is
 * shown, driven by isVideoMode, which is stored per point in shared preferences on pause.
 */
package com.brilevik

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.brilevik.databinding.FragmentPointEditorBinding
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PointEditorFragment : Fragment() {

    /**
     * _binding is non-null only between onCreateView and onDestroyView. binding and every view
     * getter below throw outside that window, so delayed callbacks check _binding or isAdded
     * before touching views.
     */
    private var _binding: FragmentPointEditorBinding? = null
    private val binding get() = _binding!!

    // Геттеры представлений через binding
    private val etPointName get() = binding.etPointName
    private val etPointComment get() = binding.etPointComment
    private val btnTakePhoto get() = binding.btnTakePhoto
    private val btnTakePhotoContainer get() = binding.btnTakePhotoContainer
    private val ivPointPhoto get() = binding.ivPointPhoto
    private val vvPointVideo get() = binding.vvPointVideo
    private val btnSave get() = binding.btnSave
    private val btnBack get() = binding.btnBack
    private val btnDeletePhoto get() = binding.btnDeletePhoto
    private val btnRetakePhoto get() = binding.btnRetakePhoto
    private val photoControls get() = binding.photoControls
    private val switchMediaMode get() = binding.switchMediaMode
    private val tvDeleteText get() = binding.tvDeleteText
    private val tvRetakeText get() = binding.tvRetakeText
    private val tvMediaAction get() = binding.tvMediaAction
    private val tvCreationDate get() = binding.tvCreationDate
    private val tvCoordinates get() = binding.tvCoordinates
    private val btnShareCoordinates get() = binding.btnShareCoordinates

    /**
     * Temp file handed to the camera app for the capture in flight. It must outlive activity
     * recreation between startActivityForResult and onActivityResult, which is why both paths go
     * into the saved instance state. It is set to null once the result has been handled.
     */
    private var currentPhotoPath: String? = null
    private var currentVideoPath: String? = null
    /**
     * Runs the delayed pause for the inline video preview on the main thread. Every pending
     * message is removed in onDestroyView.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The single pending pause task, kept so it can be removed before it is rescheduled, when the
     * preview is released, or on pause.
     */
    private var videoPauseRunnable: Runnable? = null
    private lateinit var currentPoint: MushroomPoint
    private lateinit var dbHelper: PointDBHelper
    private var existingComment: String? = null
    /**
     * Persistent media paths as last read from the database. null means no media of that kind.
     * These paths, not the temp ones, are what savePointExtraData writes.
     */
    private var pointPhotoPath: String? = null
    private var pointVideoPath: String? = null
    /**
     * Chooses which media kind the preview, delete and retake controls act on. A point can hold a
     * photo and a video at once, but only the current mode's media is shown.
     */
    private var isVideoMode = false

    companion object {
        private const val TAG = "PointEditorFragment"
        private const val REQUEST_IMAGE_CAPTURE = 1
        private const val REQUEST_VIDEO_CAPTURE = 2
        private const val ARG_POINT = "point"
        private const val STATE_PHOTO_PATH = "state_current_photo_path"
        private const val STATE_VIDEO_PATH = "state_current_video_path"

        /**
         * This is the way to create the fragment with its point: onCreate casts the ARG_POINT
         * argument to MushroomPoint, and that cast throws if the argument is absent.
         */
        fun newInstance(point: MushroomPoint): PointEditorFragment {
            return PointEditorFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_POINT, point)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The point object is replaced later only by a successful rename in savePointData.
        currentPoint = arguments?.getSerializable(ARG_POINT) as MushroomPoint
        dbHelper = PointDBHelper(requireContext())
        // Restores pending capture paths so a result delivered after recreation still finds and
        // cleans up its temp file.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString(STATE_PHOTO_PATH)
            currentVideoPath = savedInstanceState.getString(STATE_VIDEO_PATH)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_PHOTO_PATH, currentPhotoPath)
        outState.putString(STATE_VIDEO_PATH, currentVideoPath)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPointEditorBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Data is loaded before listeners are attached, so setting the switch inside loadPointData
        // does not fire the mode listener; loadPointData calls updateMediaUI itself.
        loadPointData()
        setupClickListeners()
    }

    override fun onDestroyView() {
        // Pending pause tasks are removed first. releaseVideoPreview still needs _binding, so it
        // has to run before _binding is nulled.
        mainHandler.removeCallbacksAndMessages(null)
        releaseVideoPreview()
        super.onDestroyView()
        _binding = null
    }

    /**
     * Removing the runnable and nulling the field together means a later release or pause never
     * cancels a stale reference.
     */
    private fun clearVideoPauseScheduled() {
        videoPauseRunnable?.let { mainHandler.removeCallbacks(it) }
        videoPauseRunnable = null
    }

    /**
     * Listeners are detached before stopping, so a late prepared or completion callback cannot
     * restart playback or post another pause. Stop and URI reset are guarded separately, so a
     * failure in one still lets the other run.
     */
    private fun releaseVideoPreview() {
        clearVideoPauseScheduled()
        // Returns quietly after onDestroyView, when there is no VideoView left to release.
        val b = _binding ?: return
        b.vvPointVideo.apply {
            setOnPreparedListener(null)
            setOnErrorListener(null)
            setOnCompletionListener(null)
            try {
                stopPlayback()
            } catch (_: Exception) {
            }
            try {
                setVideoURI(null)
            } catch (_: Exception) {
            }
        }
    }

    /** Свободно во внутреннем хранилище приложения. */
    private fun internalStorageFreeBytes(): Long =
        try {
            // Any failure is reported as 0 free bytes, which makes copyVideoToPermanentLocation
            // refuse to copy.
            requireContext().filesDir.usableSpace
        } catch (e: Exception) {
            0L
        }

    /**
     * Удаляет временные .mp4 этой точки старше минуты, кроме текущего файла записи.
     */
    private fun cleanupOldVideoTempFiles() {
        // Only names built like createVideoFile's match. For point id 42 a file must start with
        // VIDEO_42_ and end in .mp4. A match modified 90 000 ms ago is deleted, one modified 30
        // 000 ms ago is kept. Errors are swallowed, so cleanup never blocks a new recording.
        try {
            val dir = requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: return
            val prefix = "VIDEO_${currentPoint.id}_"
            val now = System.currentTimeMillis()
            dir.listFiles()?.forEach { f ->
                if (!f.isFile || !f.name.startsWith(prefix) || !f.name.endsWith(".mp4")) return@forEach
                // The pending capture's own file is skipped whatever its age.
                if (f.absolutePath == currentVideoPath) return@forEach
                if (now - f.lastModified() > 60_000L) {
                    f.delete()
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun loadPointData() {
        // The editable field starts from the base name as PointManager derives it, not from
        // currentPoint.name as stored.
        val pointName = PointManager.getBaseName(currentPoint)
        etPointName.setText(pointName)

        // Показываем дату создания точки
        displayCreationDate()

        // Показываем координаты
        updateCoordinatesDisplay()

        // Comment, photo path and video path each come from a separate getPointData lookup by the
        // id as a string. A missing record gives null for all three, which shows an empty comment
        // and no media.
        existingComment = loadPointComment()
        etPointComment.setText(existingComment ?: "")

        pointPhotoPath = getPointPhotoPath()
        pointVideoPath = getPointVideoPath()

        // Проверяем существование файлов
        pointPhotoPath?.let { path ->
            File(path).exists()
        }

        pointVideoPath?.let { path ->
            File(path).exists()
        }

        // The mode is restored before updateMediaUI runs. A point with no saved mode opens in
        // photo mode.
        isVideoMode = loadLastMode()
        switchMediaMode.isChecked = isVideoMode

        updateMediaUI()
    }

    private fun displayCreationDate() {
        val creationDate = PointManager.getDateFromPointName(currentPoint)
        // The text is the localized label, then ": ", then whatever date PointManager extracts
        // from the point.
        tvCreationDate.text = getString(R.string.creation_date) + ": $creationDate"
        tvCreationDate.visibility = View.VISIBLE
    }

    private fun updateCoordinatesDisplay() {
        val lat = currentPoint.latitude
        val lon = currentPoint.longitude
        // Locale.US, as in shareCoordinates, keeps the decimal point, so the comma only separates
        // the pair.
        val formattedLat = String.format(Locale.US, "%.6f", lat)
        val formattedLon = String.format(Locale.US, "%.6f", lon)

        // For latitude 12.5 and longitude -3.25 the label reads 12.500000, -3.250000, always with
        // six decimals.
        tvCoordinates.text = "$formattedLat, $formattedLon"
    }

    private fun loadPointComment(): String? {
        val pointData = dbHelper.getPointData(currentPoint.id.toString())
        return pointData?.comment
    }

    private fun getPointPhotoPath(): String? {
        val pointData = dbHelper.getPointData(currentPoint.id.toString())
        return pointData?.photoPath
    }

    private fun getPointVideoPath(): String? {
        val pointData = dbHelper.getPointData(currentPoint.id.toString())

        return pointData?.videoPath
    }

    /**
     * Take and retake share one dispatch: the current mode picks video or photo capture. A retake
     * just captures again, and the new file replaces the stored one under the same permanent name.
     */
    private fun setupClickListeners() {
        btnTakePhoto.setOnClickListener {
            if (isVideoMode)
                takeVideo()
            else
                takePhoto()
        }

        btnDeletePhoto.setOnClickListener {
            deleteMedia()
        }

        btnRetakePhoto.setOnClickListener {
            if (isVideoMode) {
                takeVideo()
            } else {
                takePhoto()
            }
        }

        // Switching only changes what is shown. The mode is written to preferences by saveLastMode
        // in onPause.
        switchMediaMode.setOnCheckedChangeListener { _, isChecked ->
            isVideoMode = isChecked
            updateMediaUI()
        }

        ivPointPhoto.setOnClickListener {
            showFullscreenPhoto()
        }

        vvPointVideo.setOnClickListener {
            // Открываем полноэкранное видео с небольшой задержкой
            vvPointVideo.postDelayed({
                // The isAdded check stops the dialog from opening if the fragment was detached
                // during the 100 ms delay.
                if (isAdded) {
                    showFullscreenVideo()
                }
            }, 100)
        }

        btnSave.setOnClickListener {
            // Both fields are read at click time. A blank name is rejected inside savePointData
            // before any rename.
            val name = etPointName.text.toString()
            val comment = etPointComment.text.toString()

            savePointData(name, comment)
        }

        btnBack.setOnClickListener {
            (activity as MainActivity).navigateToPointSelection()
        }

        btnShareCoordinates.setOnClickListener {
            shareCoordinates()
        }
    }

    private fun shareCoordinates() {
        val lat = currentPoint.latitude
        val lon = currentPoint.longitude
        // Locale.US keeps a dot as the decimal separator in the copied text.
        val formattedLat = String.format(Locale.US, "%.6f", lat)
        val formattedLon = String.format(Locale.US, "%.6f", lon)
        // Unlike the on-screen label there is no space after the comma: 12.5 and -3.25 are copied
        // as 12.500000,-3.250000.
        val coordinatesText = "$formattedLat,$formattedLon"

        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(getString(R.string.point_coordinates), coordinatesText)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(requireContext(), getString(R.string.coordinates_copied), Toast.LENGTH_SHORT).show()
    }

    /**
     * The temp path is stored before launch so onActivityResult knows which file to process. The
     * FileProvider URI under the package's .fileprovider authority, with a write grant, lets the
     * camera app write into app-specific storage. Any exception from creating the file or starting
     * the activity ends in a toast, leaving no capture pending.
     */
    private fun takePhoto() {
        try {
            val photoFile: File = createImageFile()
            currentPhotoPath = photoFile.absolutePath

            val photoUri = FileProvider.getUriForFile(
                requireContext(),
                "${requireContext().packageName}.fileprovider",
                photoFile
            )

            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }

            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)

        } catch (e: Exception) {
            Toast.makeText(
                requireContext(),
                "${getString(R.string.error)}: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun takeVideo() {
        try {
            // Перед каждой новой записью убираем «залежавшиеся» временные файлы прошлых сессий
            cleanupOldVideoTempFiles()
            // Освобождаем VideoView до новой записи
            releaseVideoPreview()

            // The new temp file is created after cleanup, so it can never be a deletion candidate.
            // currentVideoPath is set before launch for the same reason as in takePhoto.
            val tempVideoFile: File = createVideoFile()
            currentVideoPath = tempVideoFile.absolutePath

            val videoUri = FileProvider.getUriForFile(
                requireContext(),
                "${requireContext().packageName}.fileprovider",
                tempVideoFile
            )

            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, videoUri)
                putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1) // 0: low, 1: high
                putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10)  // максимум 10 секунд
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }

            startActivityForResult(intent, REQUEST_VIDEO_CAPTURE)

        } catch (e: Exception) {
            Toast.makeText(
                requireContext(),
                "${getString(R.string.error)} ${getString(R.string.video)}: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * File.createTempFile inserts a random number between prefix and suffix, so two captures
     * within the same second still get distinct files. mkdirs is attempted, and only a null or
     * still-missing directory raises the exception.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "JPEG_${currentPoint.id}_$timeStamp"
        val storageDir: File? = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        storageDir?.mkdirs()

        if (storageDir != null && storageDir.exists()) {
            return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
            )
        } else {
            throw Exception("Не удалось создать директорию для фото")
        }
    }

    private fun createVideoFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // VIDEO_<id>_ plus .mp4 is the exact pattern cleanupOldVideoTempFiles filters on; changing
        // one requires changing the other.
        val videoFileName = "VIDEO_${currentPoint.id}_$timeStamp"
        val storageDir: File? = requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        storageDir?.mkdirs()

        if (storageDir != null && storageDir.exists()) {
            return File.createTempFile(
                videoFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
            )
        } else {
            throw Exception("Не удалось создать директорию для видео")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK, cancel included, deletes the pending temp file and
        // clears its path. Other request codes are ignored.
        when (requestCode) {
            REQUEST_IMAGE_CAPTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    handleCapturedPhoto()
                } else {
                    cleanupTempFile()
                }
            }
            REQUEST_VIDEO_CAPTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    handleCapturedVideo()
                } else {
                    cleanupTempVideoFile()
                }
            }
        }
    }

    /**
     * Nothing happens if no capture is pending. A temp file of 50 000 bytes or less counts as a
     * failed capture: a 30 000-byte file gives the not-found error, while a 2 000 000-byte file is
     * copied. The finally block deletes the temp file and clears currentPhotoPath after both
     * success and failure.
     */
    private fun handleCapturedPhoto() {
        currentPhotoPath?.let { path ->
            val tempFile = File(path)
            if (tempFile.exists()) {
                try {
                    val fileSize = tempFile.length()
                    val minFileSize = 50_000L

                    if (fileSize > minFileSize) {
                        // Копируем в постоянное хранилище
                        pointPhotoPath = copyPhotoToPermanentLocation(tempFile)
                        // Сохраняем путь в БД
                        val comment = etPointComment.text.toString()
                        val name = etPointName.text.toString()
                        // The stored video path is passed through unchanged, because the record is
                        // written whole and passing null would clear the video.
                        savePointExtraData(comment, pointPhotoPath, name, pointVideoPath)

                        // ПЕРЕХОДИМ В РЕЖИМ ФОТО
                        isVideoMode = false
                        // If the switch was on, its listener fires here and also runs
                        // updateMediaUI. reloadPointData then re-reads both paths from the
                        // database.
                        switchMediaMode.isChecked = false

                        // Перезагружаем данные и обновляем UI
                        reloadPointData()

                        Toast.makeText(requireContext(), getString(R.string.photo_saved), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(
                            requireContext(),
                            "${getString(R.string.error)}: ${getString(R.string.media_not_found)}",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                } catch (e: Exception) {
                    Toast.makeText(
                        requireContext(),
                        "${getString(R.string.error)} ${getString(R.string.photo)}: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                } finally {
                    cleanupTempFile()
                }
            } else {
                Toast.makeText(requireContext(), getString(R.string.media_not_found), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Follows the photo flow with a 100 000-byte threshold. Temp cleanup is written out in each
     * branch instead of a finally block. A null pending path shows a generic video error, where
     * the photo handler shows nothing.
     */
    private fun handleCapturedVideo() {
        currentVideoPath?.let { path ->
            val tempFile = File(path)
            if (tempFile.exists()) {
                try {
                    val fileSize = tempFile.length()
                    val minFileSize = 100_000L

                    if (fileSize > minFileSize) {
                        // Отпускаем предыдущее видео до копирования
                        releaseVideoPreview()
                        // Копируем видео в постоянное хранилище
                        pointVideoPath = copyVideoToPermanentLocation(tempFile)
                        // Сохраняем путь в БД
                        val comment = etPointComment.text.toString()
                        val name = etPointName.text.toString()
                        // The stored photo path is passed through, so saving a video keeps the
                        // point's photo in the record.
                        savePointExtraData(comment, pointPhotoPath, name, pointVideoPath)

                        // ПЕРЕХОДИМ В РЕЖИМ ВИДЕО
                        isVideoMode = true
                        switchMediaMode.isChecked = true

                        // The permanent copy already exists at this point, so the temp file and
                        // its path are dropped before the UI reload.
                        tempFile.delete()
                        currentVideoPath = null

                        // Перезагружаем данные и обновляем UI
                        reloadPointData()

                        Toast.makeText(requireContext(), getString(R.string.video_saved), Toast.LENGTH_SHORT).show()
                    } else {
                        tempFile.delete()
                        currentVideoPath = null
                        Toast.makeText(
                            requireContext(),
                            "${getString(R.string.error)}: ${getString(R.string.media_not_found)}",
                            Toast.LENGTH_LONG
                        ).show()
                    }

                } catch (e: Exception) {
                    tempFile.delete()
                    currentVideoPath = null
                    val msg = e.message.orEmpty()
                    // The hint matches the ENOSPC message thrown by copyVideoToPermanentLocation
                    // as well as messages containing "no space" or "space left".
                    // IOException("ENOSPC") lowercases to enospc and shows video_save_no_space. A
                    // non-IOException always gets the generic text with its message.
                    val lower = msg.lowercase(Locale.getDefault())
                    val noSpaceHint = e is IOException &&
                            (lower.contains("enospc") || lower.contains("no space") || lower.contains("space left"))
                    val errText = if (noSpaceHint) {
                        getString(R.string.video_save_no_space)
                    } else {
                        "${getString(R.string.error)} ${getString(R.string.video)}: ${e.message}"
                    }
                    Toast.makeText(requireContext(), errText, Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(requireContext(), getString(R.string.media_not_found), Toast.LENGTH_SHORT)
                    .show()
            }
        }
            ?: run {
                Toast.makeText(
                    requireContext(),
                    "${getString(R.string.error)} ${getString(R.string.video)}",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
    }

    @Throws(IOException::class)
    private fun copyVideoToPermanentLocation(sourceFile: File): String {
        // Requires the clip size plus a 32 MiB margin free in internal storage. A 20 000 000-byte
        // clip needs 20 000 000 + 33 554 432 = 53 554 432 bytes, or ENOSPC is thrown before
        // anything is written.
        val needFree = sourceFile.length() + 32L * 1024 * 1024
        if (internalStorageFreeBytes() < needFree) {
            throw IOException("ENOSPC")
        }
        // One fixed name per point, so each new video replaces the previous one.
        val targetFile = File(requireContext().filesDir, "point_${currentPoint.id}_video.mp4")
        // As with the photo, the clip is copied to a .tmp sibling first and the old clip is
        // deleted only after the full copy, so a failed copy leaves the previous video in place.
        val tmpFile = File(requireContext().filesDir, "point_${currentPoint.id}_video.mp4.tmp")
        sourceFile.inputStream().use { input ->
            tmpFile.outputStream().use { output ->
                input.copyTo(output, bufferSize = 256 * 1024)
            }
        }
        if (targetFile.exists()) {
            targetFile.delete()
        }
        // On a failed rename the tmp copy is deleted and the IOException reaches
        // handleCapturedVideo's catch, which shows the generic video error.
        if (!tmpFile.renameTo(targetFile)) {
            tmpFile.delete()
            throw IOException("Cannot save video")
        }
        return targetFile.absolutePath
    }

    @Throws(IOException::class)
    private fun copyPhotoToPermanentLocation(sourceFile: File): String {
        // Same fixed-name, tmp-then-rename scheme as the video copy, so a retake replaces the
        // previous photo. No free-space check is made before this copy.
        val targetFile = File(requireContext().filesDir, "point_${currentPoint.id}_hq_photo.jpg")
        val tmpFile = File(requireContext().filesDir, "point_${currentPoint.id}_hq_photo.jpg.tmp")
        sourceFile.inputStream().use { input ->
            tmpFile.outputStream().use { output ->
                input.copyTo(output, bufferSize = 256 * 1024)
            }
        }
        if (targetFile.exists()) targetFile.delete()
        if (!tmpFile.renameTo(targetFile)) {
            tmpFile.delete()
            throw IOException("Cannot save photo")
        }
        return targetFile.absolutePath
    }

    private fun cleanupTempFile() {
        // A null path makes this a no-op. The path is cleared even if the file was already gone,
        // so a second call does nothing.
        currentPhotoPath?.let { path ->
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }
            currentPhotoPath = null
        }
    }

    private fun cleanupTempVideoFile() {
        currentVideoPath?.let { path ->
            val file = File(path)
            if (file.exists()) {
                file.delete()
            }
            currentVideoPath = null
        }
    }

    /**
     * The database is the source of truth for both paths. This runs after every media save or
     * delete and on each resume.
     */
    private fun reloadPointData() {
        // Перезагружаем пути к медиа файлам из БД
        pointPhotoPath = getPointPhotoPath()
        pointVideoPath = getPointVideoPath()

        // Обновляем UI с текущим isVideoMode
        updateMediaUI()
    }

    /**
     * A path counts only if its file still exists, so a stored path whose file is gone behaves
     * like no media. Everything is hidden and playback stopped first. The mode branch then sets
     * the labels and the retake icon, and shows delete and retake only when that mode's media
     * exists.
     */
    private fun updateMediaUI() {
        val hasPhoto = pointPhotoPath != null && File(pointPhotoPath!!).exists()
        val hasVideo = pointVideoPath != null && File(pointVideoPath!!).exists()

        // Сбрасываем видимость всего
        ivPointPhoto.visibility = View.GONE
        vvPointVideo.visibility = View.GONE
        vvPointVideo.stopPlayback()

        if (isVideoMode) {
            tvDeleteText.text = getString(R.string.delete_video)
            tvRetakeText.text = getString(R.string.retake)
            tvMediaAction.text = getString(R.string.point_video)
            btnRetakePhoto.setImageResource(R.drawable.revideo)

            btnDeletePhoto.visibility = if (hasVideo) View.VISIBLE else View.GONE
            tvDeleteText.visibility = if (hasVideo) View.VISIBLE else View.GONE
            btnRetakePhoto.visibility = if (hasVideo) View.VISIBLE else View.GONE
            tvRetakeText.visibility = if (hasVideo) View.VISIBLE else View.GONE

            if (hasVideo) {
                showVideoWithControls()
            } else {
                showNoMediaState()
            }
        } else {
            tvDeleteText.text = getString(R.string.delete_photo)
            tvRetakeText.text = getString(R.string.retake)
            tvMediaAction.text = getString(R.string.point_photo)
            btnRetakePhoto.setImageResource(R.drawable.rephoto)

            btnDeletePhoto.visibility = if (hasPhoto) View.VISIBLE else View.GONE
            tvDeleteText.visibility = if (hasPhoto) View.VISIBLE else View.GONE
            btnRetakePhoto.visibility = if (hasPhoto) View.VISIBLE else View.GONE
            tvRetakeText.visibility = if (hasPhoto) View.VISIBLE else View.GONE

            if (hasPhoto) {
                showPhotoWithControls()
            } else {
                showNoMediaState()
            }
        }
    }

    /**
     * Preview cycle: once prepared it seeks to 100 ms, plays, and posts the pause runnable 3000 ms
     * later, which pauses and seeks back to 100 ms. Completion starts the same cycle again, so a
     * 2-second clip loops until the pause fires, and a 10-second clip stops after about 3 seconds.
     * Removing the runnable before each post keeps a single pause pending.
     */
    private fun showVideoWithControls() {
        ivPointPhoto.visibility = View.GONE
        vvPointVideo.visibility = View.VISIBLE
        pointVideoPath?.let { path ->
            val videoFile = File(path)
            // An empty or missing file skips playback setup, but the video view and the controls
            // are still made visible.
            if (videoFile.exists() && videoFile.length() > 0) {
                // Releasing first clears the old listeners and any pending pause before the new
                // source and listeners are attached.
                releaseVideoPreview()
                vvPointVideo.setVideoPath(path)
                videoPauseRunnable = Runnable {
                    // The runnable can fire after onDestroyView, when the views no longer exist.
                    if (_binding == null) return@Runnable
                    try {
                        if (vvPointVideo.isPlaying) {
                            vvPointVideo.pause()
                            vvPointVideo.seekTo(100)
                        }
                    } catch (_: Exception) {
                    }
                }
                vvPointVideo.setOnPreparedListener {
                    vvPointVideo.seekTo(100)
                    vvPointVideo.start()
                    videoPauseRunnable?.let { r ->
                        mainHandler.removeCallbacks(r)
                        mainHandler.postDelayed(r, 3000L)
                    }
                }
                vvPointVideo.setOnErrorListener { _, _, _ ->
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.video_player_error),
                        Toast.LENGTH_LONG
                    ).show()
                    // Returning true marks the error as handled, so VideoView shows no dialog of
                    // its own and does not go on to call the completion listener.
                    true
                }
                vvPointVideo.setOnCompletionListener {
                    vvPointVideo.seekTo(100)
                    vvPointVideo.start()
                    videoPauseRunnable?.let { r ->
                        mainHandler.removeCallbacks(r)
                        mainHandler.postDelayed(r, 3000L)
                    }
                }
            }
        }
        btnTakePhotoContainer.visibility = View.GONE
        photoControls.visibility = View.VISIBLE
    }

    private fun showPhotoWithControls() {
        // Any running or pending video preview is torn down before the photo is shown, since both
        // share the same area.
        clearVideoPauseScheduled()
        vvPointVideo.visibility = View.GONE
        try {
            vvPointVideo.stopPlayback()
        } catch (_: Exception) {
        }
        try {
            vvPointVideo.setVideoURI(null)
        } catch (_: Exception) {
        }
        // The screen width bounds both dimensions, so a 1080-pixel-wide screen decodes for 1080 ×
        // 1080. A null result from decodeForDisplay falls back to the empty state.
        val displaySize = resources.displayMetrics.widthPixels
        // Декодируем только под размер обложки
        val bitmap = pointPhotoPath?.let {
            PhotoUtils.decodeForDisplay(it, displaySize, displaySize)
        }
        if (bitmap != null) {
            ivPointPhoto.setImageBitmap(bitmap)
            ivPointPhoto.scaleType = ImageView.ScaleType.CENTER_CROP
            ivPointPhoto.visibility = View.VISIBLE
            btnTakePhotoContainer.visibility = View.GONE
            photoControls.visibility = View.VISIBLE
        } else {
            showNoMediaState()
        }
    }

    /**
     * Only the current mode's media is deleted and its path nulled. The other path is written back
     * unchanged, the name and comment are taken from the fields as they are now, and the state is
     * then reloaded from the database.
     */
    private fun deleteMedia() {
        if (isVideoMode) {
            pointVideoPath?.let { path ->
                val file = File(path)
                if (file.exists()) {
                    file.delete()
                }
            }
            pointVideoPath = null
        } else {
            pointPhotoPath?.let { path ->
                val file = File(path)
                if (file.exists()) {
                    file.delete()
                }
            }
            pointPhotoPath = null
        }

        val comment = etPointComment.text.toString()
        val name = etPointName.text.toString()
        savePointExtraData(comment, pointPhotoPath, name, pointVideoPath)
        reloadPointData()

        val message =
            if (isVideoMode) getString(R.string.video_deleted) else getString(R.string.photo_deleted)
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows the capture button together with the controls. Delete and retake were already hidden
     * by updateMediaUI when no media exists.
     */
    private fun showNoMediaState() {
        ivPointPhoto.visibility = View.GONE
        vvPointVideo.visibility = View.GONE
        ivPointPhoto.setImageBitmap(null)
        vvPointVideo.stopPlayback()
        vvPointVideo.setVideoURI(null)
        btnTakePhotoContainer.visibility = View.VISIBLE
        photoControls.visibility = View.VISIBLE
    }

    private fun showFullscreenPhoto() {
        pointPhotoPath?.let { path ->
            val file = File(path)
            if (file.exists()) {
                val dialog = FullscreenPhotoDialog.newInstance(path)
                dialog.show(parentFragmentManager, "fullscreen_photo")
            } else {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.media_not_found),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun showFullscreenVideo() {
        // Both a null path and a missing file give the same not-found toast, unlike
        // showFullscreenPhoto, which stays silent on null.
        pointVideoPath?.let { path ->
            val file = File(path)
            if (file.exists()) {
                val dialog = FullscreenVideoDialog.newInstance(path)
                dialog.show(parentFragmentManager, "fullscreen_video")
            } else {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.media_not_found),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } ?: run {
            Toast.makeText(
                requireContext(),
                getString(R.string.media_not_found),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun savePointData(name: String, comment: String) {
        // On success currentPoint becomes the renamed point, so the record is saved under the new
        // name and the host, which must be MainActivity, returns to point selection. On Error,
        // PointManager's message is shown and the editor stays open with its edits.
        if (name.isNotBlank()) {
            val result = PointManager.renamePoint(requireContext(), currentPoint, name)

            when (result) {
                is RenamePointResult.Success -> {
                    currentPoint = result.point

                    // Сохраняем все данные в БД
                    savePointExtraData(comment, pointPhotoPath, result.point.name, pointVideoPath)

                    Toast.makeText(requireContext(), getString(R.string.point_updated), Toast.LENGTH_SHORT).show()
                    (activity as MainActivity).navigateToPointSelection()
                }
                is RenamePointResult.Error -> {
                    Toast.makeText(requireContext(), result.message, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            Toast.makeText(requireContext(), getString(R.string.enter_point_name), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes the complete record for this point id in one call, so every caller must pass both
     * current media paths or the omitted one is stored as null. name defaults to currentPoint.name
     * and videoPath to null.
     */
    private fun savePointExtraData(comment: String, photoPath: String?, name: String = currentPoint.name, videoPath: String? = null) {
        val pointData = PointData(
            pointId = currentPoint.id.toString(),
            name = name,
            comment = comment,
            photoPath = photoPath,
            videoPath = videoPath
        )
        dbHelper.savePointData(pointData)
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the media paths on every resume, so the preview matches the database after
        // returning from the camera or a fullscreen dialog.
        reloadPointData()
    }

    override fun onPause() {
        super.onPause()
        // The mode is persisted here rather than on each toggle, so it is saved whenever the
        // fragment goes to the background.
        saveLastMode()
        clearVideoPauseScheduled()
        try {
            vvPointVideo.stopPlayback()
        } catch (_: Exception) {
        }
    }

    private fun saveLastMode() {
        val prefs = requireContext().getSharedPreferences("PointEditorPrefs", Context.MODE_PRIVATE)
        // One key per point, video_mode_42 for id 42, so each point reopens in its own last mode.
        prefs.edit().putBoolean("video_mode_${currentPoint.id}", isVideoMode).apply()
    }

    private fun loadLastMode(): Boolean {
        val prefs = requireContext().getSharedPreferences("PointEditorPrefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("video_mode_${currentPoint.id}", false)
    }
}
