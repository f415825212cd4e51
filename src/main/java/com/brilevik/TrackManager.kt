/*
 * Records GPS tracks, keeps a JSON index of finished tracks, and provides distance, formatting and
 * GPX export helpers. startRecording creates an empty NDJSON points file and switches
 * recordingState to Recording. appendPoint filters each fix by distance, appends it as one line,
 * and updates the in-memory list and the state. finishRecording or recoverUnfinished then rereads
 * the file through saveRecorded, builds a Track and writes the index with AtomicFile. The index is
 * cached after its first read and replaced after each successful save. A points file with no index
 * entry counts as unfinished and is either recovered or discarded.
 */
package com.brilevik

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Запись и хранение треков.
 *
 * Каждый трек — отдельный NDJSON-файл (по одной точке в строке); новые точки
 * дописываются в конец файла.
 */
object TrackManager {

    /** Состояние записи трека. */
    sealed class RecordingState {
        /**
         * No recording is active, so appendPoint writes nothing and returns false.
         */
        object Idle : RecordingState()
        /** Трек пишется сейчас; идентификатор — время старта в мс. */
        data class Recording(
            val trackId: Long,
            val startedAt: Long,
            val pointCount: Int,
            val distanceMeters: Double
        ) : RecordingState()
    }

    /** Сводная запись о сохранённом треке (из индекса). */
    data class Track(
        val id: Long,
        val name: String,
        val startedAt: Long,
        val finishedAt: Long,
        val distanceMeters: Double,
        val pointCount: Int
    ) {
        /**
         * Clamped so that a finish time earlier than the start, e.g. 400 against 1000, gives 0
         * instead of -600.
         */
        val durationMs: Long get() = (finishedAt - startedAt).coerceAtLeast(0)
    }

    /** Одна точка трека. */
    data class TrackPoint(
        val lat: Double,
        val lon: Double,
        val timeMs: Long,
        val accuracy: Float = 0f,
        val altitude: Double = 0.0
    )

    private const val DIR = "tracks"
    private const val INDEX_FILE = "tracks.json"
    private const val TAG = "TrackManager"

    // Текущее состояние записи трека.
    val recordingState = MutableStateFlow<RecordingState>(RecordingState.Idle)
    val isRecording get() = recordingState.value is RecordingState.Recording

    // Точки текущего записываемого трека в памяти: для счётчика и отсечки близких точек.
    private val recorded = mutableListOf<TrackPoint>()
    /**
     * Returns the same list instance as a read-only view, so later appends and clears show through
     * it.
     */
    val recordedPoints: List<TrackPoint> get() = recorded

    // Трек, выбранный для показа (null = ничего не показываем).
    val trackToShow = MutableStateFlow<Long?>(null)
    // Трек, по которому сейчас идёт возврат (null = возврата нет).
    val backtrackTrack = MutableStateFlow<Long?>(null)

    // Кэш индекса в памяти. Заполняется при первом обращении, обновляется при записи.
    private var cache: List<Track>? = null

    /**
     * Every path helper goes through here, so the directory is created on first use.
     */
    private fun dir(context: Context): File =
        File(context.filesDir, DIR).apply { if (!exists()) mkdirs() }

    /**
     * unfinishedRecordingId parses this "track_<id>.ndjson" pattern back into an id, so the two
     * must stay in sync.
     */
    private fun pointsFile(context: Context, trackId: Long): File =
        File(dir(context), "track_$trackId.ndjson")

    /**
     * AtomicFile may leave a ".bak" backup beside the index, which is why tracks() checks for that
     * file too.
     */
    private fun indexFile(context: Context): AtomicFile =
        AtomicFile(File(dir(context), INDEX_FILE))

    // --- Запись ---

    fun startRecording(context: Context): Long {
        val id = System.currentTimeMillis()
        // Creates or truncates the file so it exists before the first point; if the app dies now,
        // unfinishedRecordingId reports it, and saveRecorded deletes it for having fewer than two
        // points.
        pointsFile(context, id).writeText("")
        recorded.clear()
        // The id doubles as startedAt; both are the start time in ms.
        recordingState.value = RecordingState.Recording(id, id, 0, 0.0)
        return id
    }

    /**
     * Дописать точку записываемого трека. Точки, которые ближе minStepMeters
     * к предыдущей, отсекаются.
     * Возвращает true, если точка действительно записана.
     */
    fun appendPoint(context: Context, point: TrackPoint, minStepMeters: Float = 8f): Boolean {
        val rec = recordingState.value as? RecordingState.Recording ?: return false
        val last = recorded.lastOrNull()
        // The first point is always accepted with a step of 0.
        val step = if (last == null) 0.0 else distanceBetween(last, point)
        // The step is measured from the last accepted point, not the last received one. With a
        // minimum of 8 m and fixes 5 m apart, the second fix is dropped and the third, 10 m from
        // the first, is kept, adding 10 m.
        if (last != null && step < minStepMeters) return false
        return try {
            // Writing to disk comes before updating memory, so a failed append leaves the list and
            // the state unchanged.
            pointsFile(context, rec.trackId).appendText(pointToJson(point).toString() + "\n")
            recorded.add(point)
            recordingState.value = rec.copy(
                pointCount = recorded.size,
                distanceMeters = rec.distanceMeters + step
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "Не удалось записать точку трека", e)
            false
        }
    }

    /** Остановить запись и сохранить трек с заданным именем. */
    fun finishRecording(context: Context, name: String): Track? {
        val rec = recordingState.value as? RecordingState.Recording
        // The state goes to Idle before saving, so recording stops even if the save fails; the
        // file then stays without an index entry and is later reported as unfinished.
        recordingState.value = RecordingState.Idle
        recorded.clear()
        if (rec == null) return null
        return saveRecorded(context, rec.trackId, name)
    }

    /**
     * Закрепить записанный трек в каталоге: проставить время финиша и длину,
     * добавить запись в индекс. Общая часть штатного завершения записи
     * (finishRecording) и восстановления оборванного трека (recoverUnfinished).
     * Возвращает null, если записано меньше двух точек — такой файл удаляется.
     */
    private fun saveRecorded(context: Context, trackId: Long, name: String): Track? {
        // Points are reread from the file rather than memory, so recovery after a restart follows
        // the same path.
        val pts = points(context, trackId)
        if (pts.size < 2) {
            pointsFile(context, trackId).delete()
            return null
        }
        // Start and finish come from the first and last point times, and the length is recomputed
        // from the file rather than taken from the live counter.
        val track = Track(
            id = trackId, name = name,
            startedAt = pts.first().timeMs,
            finishedAt = pts.last().timeMs,
            distanceMeters = totalDistance(pts),
            pointCount = pts.size
        )
        // Any entry with the same id is removed first, so saving the same track twice replaces it
        // instead of duplicating it.
        val list = tracks(context).filterNot { it.id == trackId } + track
        // Returns null if the index write fails; the points file is kept.
        return track.takeIf { saveIndex(context, list) }
    }

    /** Прервать запись и удалить файл точек. */
    fun cancelRecording(context: Context) {
        val rec = recordingState.value as? RecordingState.Recording
        recordingState.value = RecordingState.Idle
        recorded.clear()
        rec?.let { pointsFile(context, it.trackId).delete() }
    }

    /**
     * Найти оборванный трек: есть файл точек, но нет записи в каталоге.
     */
    fun unfinishedRecordingId(context: Context): Long? {
        // The active track's file has no index entry yet, so without this check it would look
        // unfinished.
        if (isRecording) return null   // текущий активный трек — не оборванный
        val known = tracks(context).mapTo(HashSet()) { it.id }
        // listFiles may return null, which gives null here. At most one id is returned per call,
        // so several orphans are handled one at a time.
        return dir(context).listFiles()
            ?.filter { it.name.startsWith("track_") && it.name.endsWith(".ndjson") }
            ?.mapNotNull { it.name.removePrefix("track_").removeSuffix(".ndjson").toLongOrNull() }
            ?.firstOrNull { it !in known }
    }

    /** Восстановить оборванный трек в каталог. */
    fun recoverUnfinished(context: Context, trackId: Long, name: String): Track? =
        saveRecorded(context, trackId, name)

    /** Выбросить оборванный трек, если восстанавливать его не нужно. */
    fun discardUnfinished(context: Context, trackId: Long) {
        pointsFile(context, trackId).delete()
    }

    // --- Каталог ---

    fun tracks(context: Context): List<Track> {
        // A cache hit returns a newly sorted copy, newest first.
        cache?.let { return it.sortedByDescending { t -> t.startedAt } }
        val result = mutableListOf<Track>()
        // The index is read if either the main file or its ".bak" backup exists; otherwise the
        // result is an empty list.
        val indexExists = File(dir(context), INDEX_FILE).exists() ||
            File(dir(context), "$INDEX_FILE.bak").exists()
        if (indexExists) {
            // If parsing fails partway, the entries read before the failure are kept and cached.
            try {
                val arr = JSONArray(indexFile(context).readFully().toString(Charsets.UTF_8))
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    result.add(
                        Track(
                            id = o.getLong("id"),
                            name = o.getString("name"),
                            startedAt = o.getLong("startedAt"),
                            finishedAt = o.getLong("finishedAt"),
                            distanceMeters = o.getDouble("distance"),
                            pointCount = o.getInt("points")
                        )
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "Список треков нечитаем", e)
            }
        }
        // The cache is set even when the result is empty, so later calls skip the disk.
        cache = result
        return result.sortedByDescending { it.startedAt }
    }

    private fun saveIndex(context: Context, list: List<Track>): Boolean {
        val arr = JSONArray()
        list.forEach { t ->
            val o = JSONObject()
            o.put("id", t.id)
            o.put("name", t.name)
            o.put("startedAt", t.startedAt)
            o.put("finishedAt", t.finishedAt)
            o.put("distance", t.distanceMeters)
            o.put("points", t.pointCount)
            arr.put(o)
        }
        val af = indexFile(context)
        var out: FileOutputStream? = null
        return try {
            out = af.startWrite()
            out.write(arr.toString().toByteArray(Charsets.UTF_8))
            // finishWrite commits the new content; on an exception, failWrite drops the partial
            // output and the previous index stays as it was.
            af.finishWrite(out)
            // The cache is replaced only after a successful write, so memory matches the disk.
            cache = list.toMutableList()
            true
        } catch (e: Exception) {
            out?.let { af.failWrite(it) }
            Log.e(TAG, "Не удалось сохранить список треков", e)
            false
        }
    }

    fun track(context: Context, trackId: Long): Track? =
        tracks(context).find { it.id == trackId }

    fun rename(context: Context, trackId: Long, newName: String): Boolean {
        // "  Morning run  " becomes "Morning run"; names longer than 40 characters are cut to 40.
        // An unknown id rewrites the index unchanged and returns true.
        val name = newName.trim().take(40)
        if (name.isEmpty()) return false
        return saveIndex(context, tracks(context).map {
            if (it.id == trackId) it.copy(name = name) else it
        })
    }

    fun delete(context: Context, trackId: Long): Boolean {
        // The points file is removed before the index entry; the result of the file deletion is
        // not checked.
        pointsFile(context, trackId).delete()
        return saveIndex(context, tracks(context).filterNot { it.id == trackId })
    }

    /** Все точки трека; пустые и битые строки пропускаются, при ошибке чтения — пустой список. */
    fun points(context: Context, trackId: Long): List<TrackPoint> {
        val file = pointsFile(context, trackId)
        if (!file.exists()) return emptyList()
        return try {
            // A bad line, such as the half-written last line of an app killed mid-append, is
            // skipped, so the points before it are kept.
            file.readLines().mapNotNull { line ->
                if (line.isBlank()) null else runCatching { pointFromJson(JSONObject(line)) }.getOrNull()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Точки трека $trackId нечитаемы", e)
            emptyList()
        }
    }

    // --- Геометрия ---

    fun distanceBetween(a: TrackPoint, b: TrackPoint): Double {
        val earthRadius = 6371000.0
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val lat1 = Math.toRadians(a.lat)
        val lat2 = Math.toRadians(b.lat)
        val h = sin(dLat / 2).pow(2) + sin(dLon / 2).pow(2) * cos(lat1) * cos(lat2)
        // Haversine distance on a sphere of radius 6,371 km; min caps rounding above 1 so asin
        // stays defined. A latitude difference of 0.001° gives about 111 m.
        return 2 * earthRadius * asin(min(1.0, sqrt(h)))
    }

    /**
     * Sums consecutive pairs, so an empty list or a single point gives 0.
     */
    fun totalDistance(points: List<TrackPoint>): Double =
        points.zipWithNext().sumOf { (a, b) -> distanceBetween(a, b) }

    /** Индекс точки трека, ближайшей к заданной позиции. */
    fun nearestIndex(points: List<TrackPoint>, lat: Double, lon: Double): Int {
        // -1 signals an empty track.
        if (points.isEmpty()) return -1
        val here = TrackPoint(lat, lon, 0)
        var best = 0
        var bestDist = Double.MAX_VALUE
        points.forEachIndexed { i, p ->
            val d = distanceBetween(p, here)
            // The strict comparison keeps the earlier index when two points are equally close.
            if (d < bestDist) { bestDist = d; best = i }
        }
        return best
    }

    /** Длина пути от начала трека до точки fromIndex. */
    fun distanceToStart(points: List<TrackPoint>, fromIndex: Int): Double {
        if (fromIndex <= 0) return 0.0
        // The sublist includes the point at fromIndex, so fromIndex 2 sums the segments 0–1 and
        // 1–2.
        return totalDistance(points.subList(0, fromIndex + 1))
    }

    // --- Форматирование ---

    fun formatDistance(context: Context, meters: Double): String =
        if (meters >= 1000) context.getString(R.string.track_km, meters / 1000)
        else context.getString(R.string.track_m, meters.toInt())

    fun formatDuration(context: Context, ms: Long): String {
        // Integer division truncates: 5,399,000 ms is 89 minutes, shown as 1 h 29 min.
        val totalMin = ms / 60000
        return if (totalMin >= 60) {
            context.getString(R.string.track_h_min, totalMin / 60, totalMin % 60)
        } else {
            context.getString(R.string.track_min, totalMin)
        }
    }

    fun defaultName(context: Context): String {
        // Uses the current time in the device locale, as day.month hours:minutes.
        val date = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date())
        return context.getString(R.string.track_default_name, date)
    }

    // --- GPX ---

    /** Собрать трек в GPX-документ. */
    fun toGpx(track: Track, points: List<TrackPoint>): String {
        // Locale.US keeps the digits Latin and UTC matches the literal 'Z' suffix.
        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<gpx version=\"1.1\" creator=\"BrileVik\" ")
        sb.append("xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        sb.append("  <trk>\n    <name>").append(escapeXml(track.name)).append("</name>\n    <trkseg>\n")
        points.forEach { p ->
            sb.append("      <trkpt lat=\"").append(p.lat).append("\" lon=\"").append(p.lon).append("\">")
            // An altitude of exactly 0.0 is treated as absent, the same rule pointToJson uses.
            if (p.altitude != 0.0) sb.append("<ele>").append(p.altitude).append("</ele>")
            sb.append("<time>").append(iso.format(Date(p.timeMs))).append("</time>")
            sb.append("</trkpt>\n")
        }
        sb.append("    </trkseg>\n  </trk>\n</gpx>\n")
        return sb.toString()
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped again.
     */
    private fun escapeXml(text: String): String = text
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    // --- Сериализация точек ---

    private fun pointToJson(p: TrackPoint): JSONObject = JSONObject().apply {
        put("lat", p.lat)
        put("lon", p.lon)
        put("t", p.timeMs)
        // Accuracy is stored only when positive; pointFromJson restores a missing value as 0.
        if (p.accuracy > 0f) put("acc", p.accuracy)
        if (p.altitude != 0.0) put("alt", p.altitude)
    }

    /**
     * lat and lon are required, and a line missing them throws, which points() skips; t, acc and
     * alt default to 0.
     */
    private fun pointFromJson(o: JSONObject): TrackPoint = TrackPoint(
        lat = o.getDouble("lat"),
        lon = o.getDouble("lon"),
        timeMs = o.optLong("t", 0),
        accuracy = o.optDouble("acc", 0.0).toFloat(),
        altitude = o.optDouble("alt", 0.0)
    )
}
