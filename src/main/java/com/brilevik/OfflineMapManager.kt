/*
 * Keeps one offline map file for the app, filled either by downloading a region from a fixed list
 * over HTTP or by importing a file from a content Uri, and stores the map mode and bookkeeping
 * values in two SharedPreferences files. Both paths write into a .part file beside the map and
 * rename it over the map only after the whole stream was copied. The "offline_map" preferences tie
 * a leftover .part to a region id and a server version, and downloadRegion reads them through
 * partialBytes to decide whether to ask for the rest with a Range request. Outcomes are returned
 * as DownloadResult values, and progress goes to a caller-supplied callback.
 */
package com.brilevik

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object OfflineMapManager {

    private const val TAG = "OfflineMap"
    private const val FILE_NAME = "offline.map"
    /**
     * The part file sits in the same directory as the map, so the final renameTo stays within one
     * folder.
     */
    private const val TMP_NAME = "offline.map.part"

    /** Базовый адрес каталога Mapsforge v5. */
    const val CATALOG_URL = "https://download.mapsforge.org/maps/v5/"

    /** Where region files come from: CATALOG_URL, unless a run or test points it elsewhere. */
    var catalogUrl = CATALOG_URL

    /** Доступные для скачивания регионы. URL = catalogUrl + path. */
    data class Region(val id: String, val titleRu: String, val titleEn: String, val path: String) {
        /**
         * Computed on each read, so changing catalogUrl also changes the URL of every Region
         * already in REGIONS.
         */
        val url: String get() = catalogUrl + path
    }

    /**
     * The id is what gets stored as partial_region and matched by regionById; titleRu becomes the
     * map label after a successful download.
     */
    val REGIONS = listOf(
        Region("belarus", "Беларусь", "Belarus", "europe/belarus.map"),
        Region("ru-central", "Россия: Центральный ФО (Москва)", "Russia: Central FD (Moscow)", "russia/central-fed-district.map"),
        Region("ru-northwest", "Россия: Северо-Западный ФО (Петербург)", "Russia: Northwestern FD (St Petersburg)", "russia/northwestern-fed-district.map"),
        Region("ru-volga", "Россия: Приволжский ФО (Казань, Самара)", "Russia: Volga FD (Kazan, Samara)", "russia/volga-fed-district.map"),
        Region("ru-south", "Россия: Южный ФО (Ростов, Краснодар)", "Russia: Southern FD (Rostov, Krasnodar)", "russia/south-fed-district.map"),
        Region("ru-caucasus", "Россия: Северо-Кавказский ФО", "Russia: North Caucasian FD", "russia/north-caucasus-fed-district.map"),
        Region("ru-ural", "Россия: Уральский ФО (Екатеринбург)", "Russia: Ural FD (Yekaterinburg)", "russia/ural-fed-district.map"),
        Region("ru-siberia", "Россия: Сибирский ФО (Новосибирск)", "Russia: Siberian FD (Novosibirsk)", "russia/siberian-fed-district.map"),
        Region("ru-fareast-1", "Россия: Дальневосточный ФО, часть 1", "Russia: Far Eastern FD, part 1", "russia/far-eastern-fed-district-1.map"),
        Region("ru-fareast-2", "Россия: Дальневосточный ФО, часть 2", "Russia: Far Eastern FD, part 2", "russia/far-eastern-fed-district-2.map"),
        Region("ru-crimea", "Россия: Крым", "Russia: Crimea", "russia/crimean-fed-district.map"),
        Region("ru-kaliningrad", "Россия: Калининградская область", "Russia: Kaliningrad region", "russia/kaliningrad.map"),
        Region("ukraine", "Украина", "Ukraine", "europe/ukraine.map"),
        Region("poland", "Польша", "Poland", "europe/poland.map"),
        Region("lithuania", "Литва", "Lithuania", "europe/lithuania.map"),
        Region("latvia", "Латвия", "Latvia", "europe/latvia.map"),
        Region("estonia", "Эстония", "Estonia", "europe/estonia.map"),
    )

    enum class MapMode { ONLINE, OFFLINE, OFF }

    /**
     * Holds only the map mode; the label and resume bookkeeping live in the separate "offline_map"
     * preferences.
     */
    private fun settings(context: Context) =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /** Режим отображения карты. Прежние раздельные настройки «интернет / офлайн» мигрируются автоматически. */
    fun mapMode(context: Context): MapMode {
        val s = settings(context)
        val stored = s.getString("map_mode", null)
        // A stored name that matches no enum entry maps to OFF instead of throwing.
        if (stored != null) {
            return MapMode.entries.find { it.name == stored } ?: MapMode.OFF
        }
        // Reached only when map_mode is missing: the older online flag wins, then an existing
        // non-empty map file means OFFLINE.
        val migrated = when {
            s.getBoolean("online_maps_enabled", false) -> MapMode.ONLINE
            hasMap(context) -> MapMode.OFFLINE
            else -> MapMode.OFF
        }
        // Writing the result makes the next call take the stored branch, so this migration runs
        // once.
        setMapMode(context, migrated)
        return migrated
    }

    fun setMapMode(context: Context, mode: MapMode) {
        // The legacy online_maps_enabled boolean is written alongside, true only for ONLINE, so
        // both keys agree.
        settings(context).edit()
            .putString("map_mode", mode.name)
            .putBoolean("online_maps_enabled", mode == MapMode.ONLINE)
            .apply()
    }

    /** Путь к файлу карты (во внешней папке приложения, если она доступна). */
    fun mapFile(context: Context): File {
        // Falls back to internal storage when the external files dir is null; tempFile and
        // freeSpaceBytes make the same choice, so the part, the map and the space check share one
        // directory.
        val dir = context.getExternalFilesDir("maps") ?: context.filesDir
        return File(dir, FILE_NAME)
    }

    private fun tempFile(context: Context): File {
        val dir = context.getExternalFilesDir("maps") ?: context.filesDir
        return File(dir, TMP_NAME)
    }

    fun hasMap(context: Context): Boolean {
        val f = mapFile(context)
        // An empty file counts as no map.
        return f.exists() && f.length() > 0
    }

    /**
     * Integer division truncates: 157,286,400 bytes gives 150, and a map under 1 MiB reports 0.
     */
    fun mapSizeMb(context: Context): Long = mapFile(context).length() / (1024 * 1024)

    fun mapLabel(context: Context): String? =
        context.getSharedPreferences("offline_map", Context.MODE_PRIVATE).getString("label", null)

    private fun setLabel(context: Context, label: String?) {
        context.getSharedPreferences("offline_map", Context.MODE_PRIVATE)
            .edit().apply { if (label == null) remove("label") else putString("label", label) }.apply()
    }

    /**
     * Clears the label, the resume bookkeeping and the .part before the map; the result reports
     * only whether the map file itself was removed, so it is false when no map existed.
     */
    fun deleteMap(context: Context): Boolean {
        setLabel(context, null)
        setPartial(context, null)
        tempFile(context).delete()
        return mapFile(context).delete()
    }

    fun freeSpaceBytes(context: Context): Long {
        val dir = context.getExternalFilesDir("maps") ?: context.filesDir
        return dir.usableSpace
    }

    val downloadState = MutableStateFlow<DownloadState>(DownloadState.Idle)

    /**
     * Running carries an integer percent, whereas downloadRegion reports progress to its callback
     * as a Float fraction.
     */
    sealed class DownloadState {
        object Idle : DownloadState()
        object Cancelled : DownloadState()
        data class Running(val regionTitle: String, val percent: Int) : DownloadState()
        data class Done(val sizeMb: Long) : DownloadState()
        data class Failed(val message: String) : DownloadState()
    }

    /**
     * Built on first use and shared by the HEAD size check and downloads; the read timeout bounds
     * each wait for data, not the whole transfer.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /** Размер региона в байтах через HEAD (-1, если неизвестно). */
    suspend fun regionSizeBytes(region: Region): Long = withContext(Dispatchers.IO) {
        // A non-success code, a missing or non-numeric Content-Length and any exception all end as
        // -1.
        try {
            val request = Request.Builder().url(region.url).head().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext -1L
                response.header("Content-Length")?.toLongOrNull() ?: -1L
            }
        } catch (e: Exception) {
            Log.w(TAG, "Не удалось узнать размер ${region.id}", e)
            -1L
        }
    }

    /** Регион по сохранённому id. */
    fun regionById(id: String): Region? = REGIONS.find { it.id == id }

    /** Сколько байт уже скачано в .part для этого региона (0 — начинать сначала). */
    fun partialBytes(context: Context, region: Region): Long {
        val prefs = context.getSharedPreferences("offline_map", Context.MODE_PRIVATE)
        // A .part counts only when partial_region names this region; a leftover from another
        // region yields 0, which makes downloadRegion delete it.
        if (prefs.getString("partial_region", null) != region.id) return 0L
        val part = tempFile(context)
        return if (part.exists()) part.length() else 0L
    }

    /**
     * version defaults to null, so clearing the region also clears partial_version in the same
     * edit.
     */
    private fun setPartial(context: Context, regionId: String?, version: String? = null) {
        context.getSharedPreferences("offline_map", Context.MODE_PRIVATE)
            .edit().apply { if (regionId == null) remove("partial_region") else putString("partial_region", regionId) }
            .putString("partial_version", version)
            .apply()
    }

    sealed class DownloadResult {
        data class Success(val sizeMb: Long) : DownloadResult()
        object Cancelled : DownloadResult()
        data class Error(val message: String) : DownloadResult()
    }

    /**
     * Скачать регион, можно возобновить после обрыва: частичный файл .part сохраняется
     * и при следующей попытке продолжается через HTTP Range. Отмена корутины прерывает загрузку.
     */
    suspend fun downloadRegion(
        context: Context,
        region: Region,
        onProgress: (Float) -> Unit
    ): DownloadResult = withContext(Dispatchers.IO) {
        val target = mapFile(context)
        val temp = tempFile(context)
        target.parentFile?.mkdirs()

        // Example: 40,000,000 bytes left in .part by the same region give resumeFrom 40,000,000
        // and a request header of bytes=40000000-.
        var resumeFrom = partialBytes(context, region)
        if (resumeFrom == 0L) temp.delete() // другой регион или пусто — начинаем чисто

        try {
            val requestBuilder = Request.Builder().url(region.url)
            if (resumeFrom > 0) requestBuilder.header("Range", "bytes=$resumeFrom-")
            // If-Range names the file version the .part came from; a file changed on the server
            // since then comes back whole (200) and replaces the part below.
            val partVersion = context.getSharedPreferences("offline_map", Context.MODE_PRIVATE)
                .getString("partial_version", null)
            if (resumeFrom > 0 && partVersion != null) requestBuilder.header("If-Range", partVersion)
            val request = requestBuilder.build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Returning here leaves the .part and its bookkeeping untouched, so a later
                    // attempt can still resume.
                    return@withContext DownloadResult.Error("HTTP ${response.code}")
                }
                // Сервер мог проигнорировать Range и отдать всё с нуля (200) — тогда стираем .part.
                val appending = response.code == 206
                if (!appending) {
                    temp.delete()
                    // Resetting resumeFrom makes the total, the progress counter and the file mode
                    // all count from zero.
                    resumeFrom = 0L
                }

                val body = response.body ?: return@withContext DownloadResult.Error("empty body")
                // contentLength covers only this response, so for a 206 the total is resumeFrom
                // plus it, e.g. 40,000,000 + 60,000,000 = 100,000,000; -1 leaves the total unknown
                // and skips the space check.
                val partLength = body.contentLength()
                val totalLength = if (partLength > 0) resumeFrom + partLength else -1L
                // The space check requires the bytes still to come plus a 50 MiB margin of
                // 52,428,800 bytes.
                if (partLength > 0 && freeSpaceBytes(context) < partLength + 50L * 1024 * 1024) {
                    return@withContext DownloadResult.Error(context.getString(R.string.offline_map_no_space))
                }

                // The region id and the file's version are recorded before the first byte is
                // written, so a .part left by a crash or cancel is tied to this region and
                // partialBytes resumes only for the same id.
                setPartial(context, region.id, response.header("ETag") ?: response.header("Last-Modified"))
                body.byteStream().use { input ->
                    // append=true при дописывании .part; иначе перезапись
                    FileOutputStream(temp, appending).use { fos ->
                        val buffer = ByteArray(256 * 1024)
                        var downloaded = resumeFrom
                        var lastReported = resumeFrom
                        while (true) {
                            val read = input.read(buffer)
                            // read returns -1 at end of stream; a 0 is treated the same way and
                            // also ends the loop.
                            if (read <= 0) break
                            ensureActive() // отмена корутины — выходим по CancellationException
                            fos.write(buffer, 0, read)
                            downloaded += read
                            // Progress fires only after more than 1,000,000 new bytes since the
                            // last report, about a hundred times for a 100,000,000-byte file, and
                            // runs on the IO dispatcher thread; with no known total it passes -1f.
                            if (downloaded - lastReported > 1_000_000L) {
                                lastReported = downloaded
                                onProgress(if (totalLength > 0) downloaded.toFloat() / totalLength else -1f)
                            }
                        }
                    }
                }

                // Успех — переименовываем .part в итоговый .map
                if (target.exists()) target.delete()
                // If the rename fails, the .part and its bookkeeping are dropped, so the next
                // attempt starts from zero.
                if (!temp.renameTo(target)) {
                    temp.delete()
                    setPartial(context, null)
                    return@withContext DownloadResult.Error("rename failed")
                }
                // Clearing partial_region after the rename makes partialBytes return 0 for the
                // next download.
                setPartial(context, null)
                setLabel(context, region.titleRu)
                // Size in whole MiB, truncated the same way as mapSizeMb.
                DownloadResult.Success(target.length() / (1024 * 1024))
            }
        } catch (e: CancellationException) {
            // .part НЕ удаляем — при повторном запуске продолжим с того же места
            DownloadResult.Cancelled
        } catch (e: Exception) {
            // Other exceptions, including read errors mid-stream, keep the .part and
            // partial_region, so the next call for the same region resumes from the bytes already
            // written.
            Log.e(TAG, "Ошибка загрузки карты", e)
            DownloadResult.Error(e.message ?: "error")
        }
    }

    /** Импорт готового .map файла по Uri. */
    suspend fun importFromUri(context: Context, uri: Uri, label: String): DownloadResult =
        withContext(Dispatchers.IO) {
            val target = mapFile(context)
            val temp = tempFile(context)
            target.parentFile?.mkdirs()
            // Resume bookkeeping is dropped first, since the .part written below is a fresh full
            // copy that partialBytes must not treat as a download to continue.
            setPartial(context, null)
            try {
                // When openInputStream returns null, the Elvis branch returns an error before any
                // part file is written.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    temp.outputStream().use { out -> input.copyTo(out, 256 * 1024) }
                } ?: return@withContext DownloadResult.Error("cannot open file")
                // Files under 1024 bytes are rejected; no other check of the contents is made
                // here.
                if (temp.length() < 1024) {
                    temp.delete()
                    return@withContext DownloadResult.Error(context.getString(R.string.offline_map_bad_file))
                }
                if (target.exists()) target.delete()
                if (!temp.renameTo(target)) {
                    temp.delete()
                    return@withContext DownloadResult.Error("rename failed")
                }
                setLabel(context, label)
                DownloadResult.Success(target.length() / (1024 * 1024))
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка импорта карты", e)
                // With partial_region already cleared, a failed import's part could not be
                // resumed, so it is deleted.
                temp.delete()
                DownloadResult.Error(e.message ?: "error")
            }
        }
}
