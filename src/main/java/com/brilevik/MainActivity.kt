/*
 * Hosts the app's screens in one fragment container and runs the dialogs and pickers around them:
 * settings, backup import and export, track recording and saved tracks, the offline map, and
 * location permission. The string in currentFragment names the shown screen; the show methods set
 * it when they swap fragments, and handleBack, the import, offline-map and permission callbacks
 * read it to decide what to rebuild. Backup work runs in lifecycleScope on the IO dispatcher.
 * Track recording and map downloads are handed to services, whose progress is read back from
 * TrackManager and OfflineMapManager. Pickers and permission prompts use launchers registered as
 * fields, whose callbacks pass the chosen Uri on to the matching write or import step.
 */
package com.brilevik

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.brilevik.databinding.ActivityMainBinding
import com.brilevik.confirmDownloadRegion as downloadRegion
import com.brilevik.importOfflineMap as runOfflineMapImport
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Theme and language are applied in onCreate before the superclass runs. A change made in settings
 * takes effect only through recreate(), which builds the activity again from the stored values.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Holds "home", "add_point", "point_editor", "navigation" or "point_selection". It starts as
     * "home", survives recreation through the saved state, and is changed only by the methods that
     * replace the fragment.
     */
    private var currentFragment: String = "home"
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult. A
     * result with any other code is ignored there.
     */
    private val LOCATION_PERMISSION_REQUEST = 100
    private var currentTargetPoint: MushroomPoint? = null
    private var switch_map: Switch? = null
    private var exitConfirmDialog: AlertDialog? = null
    /**
     * Coroutine that watches the download state after startMapDownload. It is kept so that a new
     * download can cancel the old watcher before starting its own.
     */
    private var downloadCollector: Job? = null

    // ── Track recording ───────────────────────────────────────────────────────────
    private var pendingGpxTrackId: Long? = null
    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the activity is started. This one is a save-as picker for GPX. The callback
     * receives only the Uri, so the track id is parked in pendingGpxTrackId before launch. The id
     * is cleared before writing so a later picker cannot reuse it. A null Uri, from a cancelled
     * picker, writes nothing.
     */
    private val gpxExportLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri: Uri? ->
            val id = pendingGpxTrackId
            pendingGpxTrackId = null
            if (uri != null && id != null) writeGpx(id, uri)
        }

    /**
     * The answer is ignored: recording and downloads start whether or not notifications are
     * allowed.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    /**
     * Save-as picker for the backup archive, named by ImportExportManager.suggestedBackupFileName.
     * A cancelled picker returns null and nothing is exported.
     */
    private val exportLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri: Uri? ->
            uri?.let { performExport(it) }
        }

    private val offlineMapLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let { importOfflineMap(it) }
    }

    /**
     * The picked backup is imported only after the user accepts the warning in confirmImport. The
     * import itself then runs on the IO dispatcher via performImport.
     */
    private val importLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let {
            confirmImport {
                performImport { importer -> importer.importFromUri(it) }
            }
        }
    }

    companion object {
        /**
         * Bundle key under which currentFragment survives recreation, for example after Apply in
         * the settings calls recreate().
         */
        private const val STATE_CURRENT_FRAGMENT = "current_fragment"
    }

    /**
     * ThemeManager and setLanguage run before super.onCreate and before the layout is inflated, so
     * the first inflation already uses the chosen theme and locale.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.applyTheme(this)
        setLanguage()
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemInsets.applyToRoot(binding.root)

        // Back presses go to handleBack instead of the default behaviour. The callback is bound to
        // this activity's lifecycle.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = this@MainActivity.handleBack()
        })

        // Points are loaded from file before any fragment is created here.
        PointManager.loadFromFile(this)
        // Offer to recover a recording that was left unfinished.
        TrackManager.unfinishedRecordingId(this)?.let { offerRecoverTrack(it) }

        // Обработчик кнопки настроек
        binding.btnSettings.setOnClickListener {
            showSettingsDialog()
        }
        // Tapping the GPS status line opens the status dialog built by GpsStatusChecker.
        binding.tvGpsStatus.setOnClickListener { showGpsStatusDialog() }

        // After recreation the FragmentManager restores the shown fragment itself, so only the
        // screen name is read back. On a first start the map is shown at once if fine location is
        // granted. Otherwise the container stays empty until onRequestPermissionsResult, which
        // shows the map because currentFragment is still "home".
        if (savedInstanceState != null) {
            currentFragment = savedInstanceState.getString(STATE_CURRENT_FRAGMENT, "home")
        } else {
            if (checkLocationPermission()) {
                showHomeFragment()
            } else {
                requestLocationPermission()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_CURRENT_FRAGMENT, currentFragment)
    }

    override fun onResume() {
        super.onResume()
        // The GPS line is filled here, after onCreate and again on every return, as GPS may have
        // been turned on or off while the app was away, e.g. in the location settings.
        setupGpsMonitoring()
    }

    /**
     * Uses the stored app_language. On the first run nothing is stored, so the system language is
     * mapped by getSystemLanguage and then saved. Example: a German device with nothing stored
     * gives "en", which is written to AppSettings, so later starts skip the system check. The
     * locale becomes the JVM default and is written into this activity's resource configuration.
     */
    private fun setLanguage() {
        val sharedPreferences = getSharedPreferences("AppSettings", MODE_PRIVATE)
        val savedLanguage = sharedPreferences.getString("app_language", null)

        val languageCode = if (savedLanguage != null) {
            savedLanguage
        } else {
            val systemLang = getSystemLanguage()
            sharedPreferences.edit().putString("app_language", systemLang).apply()
            systemLang
        }

        val locale = Locale(languageCode)
        Locale.setDefault(locale)
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /**
     * Only Russian is kept as it is. Any other system language, such as "uk" or "de", becomes
     * "en", the only other code the settings spinner offers.
     */
    private fun getSystemLanguage(): String {
        val systemLocale = resources.configuration.locales[0]
        return when (systemLocale.language) {
            "ru" -> "ru"
            else -> "en"
        }
    }

    /**
     * On the navigation screen, back returns to the map. On any screen other than the map, back
     * only shows a hint toast and stays where it is. On the map, back asks before quitting.
     */
    private fun handleBack() {
        if (currentFragment == "navigation") {
            navigateToHome()
        } else if (currentFragment != "home") {
            Toast.makeText(this, getString(R.string.use_app_buttons), Toast.LENGTH_SHORT).show()
        } else {
            showExitConfirmDialog()
        }
    }

    /**
     * The exit dialog is dismissed before the window goes, so it is not left attached to a
     * destroyed activity.
     */
    override fun onDestroy() {
        exitConfirmDialog?.dismiss()
        exitConfirmDialog = null
        super.onDestroy()
    }

    private fun showExitConfirmDialog() {
        // A second back press while the dialog is open does not stack another dialog on top.
        if (exitConfirmDialog?.isShowing == true) return

        // The dismiss listener clears the field however the dialog closes, which lets the guard
        // above allow the next dialog.
        exitConfirmDialog = appDialog(this)
            .setTitle(R.string.exit_confirm_title)
            .setMessage(R.string.exit_confirm_message)
            .setPositiveButton(R.string.yes) { _, _ ->
                exitConfirmDialog = null
                // finishAffinity closes this activity together with the activities below it in the
                // same task.
                finishAffinity()
            }
            .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
            .setOnDismissListener { exitConfirmDialog = null }
            .create()

        exitConfirmDialog?.show()
    }

    private fun showGpsStatusDialog() {
        GpsStatusChecker(this).showGpsStatusDialog()
    }

    // ==================== ДИАЛОГ НАСТРОЕК ====================

    private fun showSettingsDialog() {
        // The spinners change nothing until Apply is tapped. The import/export, offline map and
        // tracks buttons each open their own dialog and close this one. The header shows the app
        // name with its version.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_settings, null)

        val languageSpinner = dialogView.findViewById<Spinner>(R.id.languageSpinner)
        val themeSpinner = dialogView.findViewById<Spinner>(R.id.themeSpinner)
        val tvApply = dialogView.findViewById<TextView>(R.id.tv_apply)
        val tvClose = dialogView.findViewById<TextView>(R.id.tv_close)
        val btnImportExport = dialogView.findViewById<Button>(R.id.btn_import_export)
        val tvAppName = dialogView.findViewById<TextView>(R.id.tv_app_name)

        val languages = arrayOf(
            getString(R.string.russian),
            getString(R.string.english)
        )
        // The codes are in the same order as the labels above, because a spinner position indexes
        // both arrays. Reordering one array without the other would store the wrong language.
        val languageCodes = arrayOf("ru", "en")

        val themes = arrayOf(
            getString(R.string.dark_theme),
            getString(R.string.light_theme)
        )
        // Themes use the same pairing: position 0 is "dark" and position 1 is "light", turned into
        // AppTheme values through AppTheme.fromKey.
        val themeKeys = arrayOf("dark", "light")

        val textColor = getColorFromAttr(R.attr.ngTextColor)
        val backgroundColor = getColorFromAttr(R.attr.ngFoneColor)
        val primaryColor = getColorFromAttr(R.attr.colorPrimary)

        // Сохраняем начальные значения
        val initialLanguage = getCurrentLanguage()
        val initialTheme = ThemeManager.getCurrentTheme(this)

        val languageAdapter = com.brilevik.LanguageAdapter(this, languages, textColor, backgroundColor)
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        languageSpinner.adapter = languageAdapter

        // An unknown stored code gives -1, which leaves the spinner on its first entry. The theme
        // spinner below works the same way.
        val languageIndex = languageCodes.indexOf(initialLanguage)
        if (languageIndex != -1) {
            languageSpinner.setSelection(languageIndex)
        }

        val themeAdapter = com.brilevik.ThemeAdapter(this, themes, textColor, backgroundColor)
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        themeSpinner.adapter = themeAdapter

        val themeIndex = themeKeys.indexOf(initialTheme.key)
        if (themeIndex != -1) {
            themeSpinner.setSelection(themeIndex)
        }

        tvApply.setTextColor(textColor)
        tvClose.setTextColor(textColor)
        btnImportExport.setTextColor(textColor)
        btnImportExport.backgroundTintList = android.content.res.ColorStateList.valueOf(primaryColor)

        val appName = getString(R.string.app_name)
        val version = CloudConfig.appVersion(this)
        // A version such as "1.2" appends " v1.2" to the app name. An empty version leaves the
        // name unchanged.
        tvAppName.text = appName + if (version.isNotEmpty()) " v$version" else ""

        val dialog = appDialog(this).setView(dialogView).create()

        // Apply compares each spinner with the values read when the dialog opened and writes only
        // what changed. Example: the dialog opened with ru and dark, and the user picks English
        // and keeps dark. Only app_language becomes "en", and the activity is recreated once. With
        // nothing changed, Apply just closes the dialog.
        tvApply.setOnClickListener {
            var needRecreate = false

            val selectedLangIndex = languageSpinner.selectedItemPosition
            if (selectedLangIndex in languageCodes.indices && languageCodes[selectedLangIndex] != initialLanguage) {
                setAppLanguage(languageCodes[selectedLangIndex])
                needRecreate = true
            }

            val selectedThemeIndex = themeSpinner.selectedItemPosition
            if (selectedThemeIndex in themeKeys.indices) {
                val themeKey = themeKeys[selectedThemeIndex]
                val newTheme = ThemeManager.AppTheme.fromKey(themeKey)
                if (newTheme != initialTheme) {
                    ThemeManager.setTheme(this, newTheme)
                    needRecreate = true
                }
            }

            if (needRecreate) {
                // recreate() runs onCreate again, which applies the new theme and language. The
                // current screen name is carried across through onSaveInstanceState.
                recreate()
            }
            dialog.dismiss()
        }

        tvClose.setOnClickListener {
            dialog.dismiss()
        }

        // Each of these buttons opens the next dialog first and then dismisses the settings
        // dialog.
        btnImportExport.setOnClickListener {
            showImportExportDialog()
            dialog.dismiss()
        }

        // Офлайн-карта
        dialogView.findViewById<Button>(R.id.btn_offline_map).apply {
            setTextColor(textColor)
            backgroundTintList = android.content.res.ColorStateList.valueOf(primaryColor)
            setOnClickListener {
                showOfflineMapDialog()
                dialog.dismiss()
            }
        }

        // Записанные треки
        dialogView.findViewById<Button>(R.id.btn_tracks).apply {
            setTextColor(textColor)
            backgroundTintList = android.content.res.ColorStateList.valueOf(primaryColor)
            setOnClickListener {
                showTrackMenu()
                dialog.dismiss()
            }
        }

        // The drop-down background is set through Spinner's private mPopup field, read by
        // reflection once the dialog is shown. If the field is missing or is not a
        // ListPopupWindow, the exception is printed and the drop-downs keep their default
        // background.
        dialog.setOnShowListener {
            try {
                val field = languageSpinner.javaClass.getDeclaredField("mPopup")
                field.isAccessible = true
                val popup = field.get(languageSpinner) as android.widget.ListPopupWindow
                popup.setBackgroundDrawable(ColorDrawable(backgroundColor))

                val themeField = themeSpinner.javaClass.getDeclaredField("mPopup")
                themeField.isAccessible = true
                val themePopup = themeField.get(themeSpinner) as android.widget.ListPopupWindow
                themePopup.setBackgroundDrawable(ColorDrawable(backgroundColor))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        dialog.show()

        // The link is filled and wired after show(). If no app on the device can open web links,
        // the exception becomes a toast.
        val tvWebsiteLink = dialogView.findViewById<TextView>(R.id.tv_website_link)
        tvWebsiteLink.text = "mushroom.example"
        tvWebsiteLink.setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW, "https://mushroom.example".toUri())
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, R.string.cannot_open_website, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns the attribute's value only when its resolved type lies in the literal colour range.
     * Anything else, such as a missing attribute or a value that resolves to a file like a colour
     * state list, gets the fixed fallback. Example: an attribute set to #FF336699 resolves with
     * type TYPE_INT_COLOR_ARGB8, which is inside the range, so its data is returned.
     */
    private fun getColorFromAttr(attrResId: Int): Int {
        val typedValue = TypedValue()
        theme.resolveAttribute(attrResId, typedValue, true)

        return when {
            typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
                    typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT -> {
                typedValue.data
            }
            else -> {
                0xFFFFFFFF.toInt()
            }
        }
    }

    /**
     * Paints both the closed spinner row and every drop-down row with the given text and
     * background colours. The TextView cast depends on the row layouts having a TextView at their
     * root, as simple_spinner_item does.
     */
    private class LanguageAdapter(
        context: Context,
        private val languages: Array<String>,
        private val textColor: Int,
        private val backgroundColor: Int
    ) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, languages) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            (view as TextView).setTextColor(textColor)
            view.setBackgroundColor(backgroundColor)
            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getDropDownView(position, convertView, parent)
            (view as TextView).setTextColor(textColor)
            view.setBackgroundColor(backgroundColor)
            return view
        }
    }

    /**
     * Applies the same colouring as LanguageAdapter, here to the theme labels.
     */
    private class ThemeAdapter(
        context: Context,
        private val themes: Array<String>,
        private val textColor: Int,
        private val backgroundColor: Int
    ) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, themes) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            (view as TextView).setTextColor(textColor)
            view.setBackgroundColor(backgroundColor)
            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getDropDownView(position, convertView, parent)
            (view as TextView).setTextColor(textColor)
            view.setBackgroundColor(backgroundColor)
            return view
        }
    }

    /**
     * Export is refused with a toast when there are no points; otherwise a save picker opens.
     * Import goes straight to the file picker unless a legacy backup exists, in which case the
     * user chooses between a file and that backup. Both import paths confirm before anything is
     * replaced.
     */
    private fun showImportExportDialog() {
        val importExportManager = ImportExportManager(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_import_export, null)

        val tvBackupInfo = dialogView.findViewById<TextView>(R.id.tv_backup_info)
        val btnExport = dialogView.findViewById<Button>(R.id.btn_export)
        val btnImport = dialogView.findViewById<Button>(R.id.btn_import)

        tvBackupInfo.text = getString(R.string.backup_file_hint)

        val dialog = appDialog(this)
            .setView(dialogView)
            .setTitle(getString(R.string.import_export))
            .setNegativeButton(getString(R.string.close)) { d, _ -> d.dismiss() }
            .create()

        btnExport.setOnClickListener {
            dialog.dismiss()
            // The check reads the points held by PointManager, which are loaded in onCreate and
            // reloaded after each successful import.
            if (PointManager.getPoints().isEmpty()) {
                Toast.makeText(this, getString(R.string.no_data_to_export), Toast.LENGTH_SHORT).show()
            } else {
                exportLauncher.launch(ImportExportManager.suggestedBackupFileName())
            }
        }

        btnImport.setOnClickListener {
            dialog.dismiss()
            if (importExportManager.hasLegacyBackup()) {
                // Choose between picking a file and restoring the legacy backup.
                appDialog(this)
                    .setTitle(getString(R.string.import_data))
                    .setItems(
                        arrayOf(
                            getString(R.string.import_choose_file),
                            getString(R.string.import_legacy_backup)
                        )
                    ) { _, which ->
                        if (which == 0) {
                            // Item 0 opens the file picker. Item 1, the only other item, restores
                            // the legacy backup through importData after the same confirmation.
                            launchImportPicker()
                        } else {
                            confirmImport {
                                performImport { importer -> importer.importData() }
                            }
                        }
                    }
                    .show()
            } else {
                launchImportPicker()
            }
        }

        dialog.show()
    }

    /**
     * Zip files reported under any of the three MIME types can be picked. If the launch throws,
     * for example because no document picker is available, the error text is shown instead.
     */
    private fun launchImportPicker() {
        try {
            importLauncher.launch(
                arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream")
            )
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.error) + ": " + e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs onConfirm only from the positive button. Cancel and dismissing the dialog do nothing.
     */
    private fun confirmImport(onConfirm: () -> Unit) {
        appDialog(this)
            .setTitle(getString(R.string.import_data))
            .setMessage(getString(R.string.import_replace_warning))
            .setPositiveButton(getString(R.string.import_data)) { _, _ -> onConfirm() }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    /**
     * Runs the import action on the IO dispatcher, then back on the main thread reports counts or
     * the error. The importer holds the application context rather than the activity. Because the
     * coroutine lives in lifecycleScope, a result that arrives after the activity is destroyed is
     * dropped. On success, OK rebuilds the point selection list or the map when one of them is the
     * current screen; other screens are left as they are.
     */
    private fun performImport(action: (ImportExportManager) -> ImportExportManager.ImportResult) {
        Toast.makeText(this, getString(R.string.importing_data), Toast.LENGTH_SHORT).show()

        val importer = ImportExportManager(applicationContext)

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { performImportResult(action, importer) }

            if (result.success) {
                // Points are reloaded from file before any screen is rebuilt below, so the rebuilt
                // screen reads the new set.
                PointManager.loadFromFile(this@MainActivity)

                // trimIndent removes the shared leading spaces, leaving one line per value.
                // Example: 12 points and 3 media files give three lines: the heading, then "…: 12"
                // and "…: 3".
                val importMessage = """
                    ${getString(R.string.import_successful)}
                    ${getString(R.string.points_count)}: ${result.pointsImported}
                    ${getString(R.string.media_files)}: ${result.mediaImported}
                """.trimIndent()

                appDialog(this@MainActivity)
                    .setTitle(getString(R.string.import_successful))
                    .setMessage(importMessage)
                    .setPositiveButton("OK") { _, _ ->
                        if (currentFragment == "point_selection") navigateToPointSelection()
                        else if (currentFragment == "home") showHomeFragment()
                    }
                    .show()
            } else {
                Toast.makeText(
                    this@MainActivity,
                    "${getString(R.string.error)}: ${result.errorMessage}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Writes the backup to the picked Uri on the IO dispatcher. On success it shows the point and
     * media counts, the size through formatFileSize, and the path reported by the exporter; on
     * failure it shows an error toast.
     */
    private fun performExport(uri: Uri) {
        Toast.makeText(this, getString(R.string.exporting_data), Toast.LENGTH_SHORT).show()

        val exporter = ImportExportManager(applicationContext)

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                performExportResult(exporter, uri)
            }

            if (result.success) {
                val exportMessage = """
                    ${getString(R.string.export_successful)}
                    ${getString(R.string.points_count)}: ${result.pointsCount}
                    ${getString(R.string.media_files)}: ${result.mediaFilesCount}
                    ${getString(R.string.total_size)}: ${formatFileSize(result.totalSize)}
                    ${getString(R.string.export_path)}: ${result.filePath}
                """.trimIndent()

                appDialog(this@MainActivity)
                    .setTitle(getString(R.string.export_successful))
                    .setMessage(exportMessage)
                    .setPositiveButton("OK", null)
                    .show()
            } else {
                Toast.makeText(
                    this@MainActivity,
                    "${getString(R.string.error)}: ${result.errorMessage}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Integer division truncates. Examples: 1023 gives "1023 B", 1536 gives "1 KB", and 5,000,000
     * bytes gives "4 MB", since 5,000,000 / 1,048,576 is about 4.77.
     */
    private fun formatFileSize(size: Long): String = when {
        size < 1024 -> "$size B"
        size < 1024 * 1024 -> "${size / 1024} KB"
        else -> "${size / (1024 * 1024)} MB"
    }

    /**
     * Falls back to "ru" only when nothing is stored. setLanguage stores a value during onCreate,
     * before any dialog can call this.
     */
    private fun getCurrentLanguage(): String =
        getSharedPreferences("AppSettings", MODE_PRIVATE).getString("app_language", "ru") ?: "ru"

    /**
     * apply() writes asynchronously, but later reads in the same process see the new value at
     * once.
     */
    private fun setAppLanguage(languageCode: String) {
        // The settings dialog's Apply recreates the activity once, for language and theme alike.
        getSharedPreferences("AppSettings", MODE_PRIVATE)
            .edit().putString("app_language", languageCode).apply()
    }

    fun getCurrentTheme(): ThemeManager.AppTheme = ThemeManager.getCurrentTheme(this)

    // ==================== РАЗРЕШЕНИЯ И GPS ====================

    private fun checkLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Asks for fine and coarse location together, which lets the user pick precise or approximate.
     * The answer arrives in onRequestPermissionsResult under LOCATION_PERMISSION_REQUEST.
     */
    private fun requestLocationPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            LOCATION_PERMISSION_REQUEST
        )
    }

    /**
     * True when precise location is granted. Otherwise asks for it — or, when only
     * approximate location is granted, explains that precise is needed — and returns false.
     */
    fun ensurePreciseLocationPermission(): Boolean {
        if (checkLocationPermission()) return true
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            showPreciseLocationRequiredDialog()
        } else {
            requestLocationPermission()
        }
        return false
    }

    // ==================== ЗАПИСЬ ТРЕКА ====================

    /** Shows the recording dialog while recording, otherwise the track menu. */
    fun showTrackMenu() {
        // While a recording runs, the menu is replaced by the recording dialog, so the menu offers
        // no second start.
        if (TrackManager.isRecording) {
            showRecordingDialog()
            return
        }
        // Each entry pairs a label with its action. showActionsDialog runs the action of the row
        // that is tapped.
        val actions = mutableListOf<Pair<String, () -> Unit>>(
            getString(R.string.track_start) to { startTrackRecording() },
            getString(R.string.track_list) to { showTracksDialog() }
        )
        // Hide is offered only while a track is shown or being backtracked, and it clears both at
        // once.
        if (TrackManager.backtrackTrack.value != null || TrackManager.trackToShow.value != null) {
            actions += getString(R.string.track_hide) to {
                TrackManager.backtrackTrack.value = null
                TrackManager.trackToShow.value = null
            }
        }
        showActionsDialog(getString(R.string.track_btn), actions)
    }

    /**
     * Recording needs fine location. Without it the permission is requested and recording is not
     * started, so the user must tap start again after granting. The notification request is not
     * awaited, and the service starts straight away.
     */
    private fun startTrackRecording() {
        if (!checkLocationPermission()) {
            requestLocationPermission()
            return
        }
        requestNotificationPermissionIfNeeded()
        TrackRecordingService.start(this)
        Toast.makeText(this, getString(R.string.track_started), Toast.LENGTH_LONG).show()
    }

    private fun showRecordingDialog() {
        // Reads one snapshot, so the text does not change while the dialog stays open. Duration
        // runs from startedAt to now: a recording started 90 s ago gives 90,000 ms to
        // formatDuration.
        val state = TrackManager.recordingState.value as? TrackManager.RecordingState.Recording
        // Until the first fix arrives there is no distance or duration to show.
        val info = if (state == null) getString(R.string.track_waiting_fix)
        else getString(
            R.string.track_info,
            TrackManager.formatDistance(this, state.distanceMeters),
            TrackManager.formatDuration(this, System.currentTimeMillis() - state.startedAt)
        )

        val dialog = appDialog(this)
            .setTitle(getString(R.string.track_recording_title))
            .setMessage(info)
            .setPositiveButton(getString(R.string.track_stop_save)) { _, _ -> stopTrackRecording() }
            .setNeutralButton(getString(R.string.track_discard)) { _, _ -> confirmDiscardRecording() }
            .setNegativeButton(getString(R.string.close), null)
            .create()

        dialog.show()
        // Every button is painted in the accent colour.
        val accent = getColorFromAttr(R.attr.colorPrimary)
        listOf(
            AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEUTRAL,
            AlertDialog.BUTTON_NEGATIVE
        ).forEach { dialog.getButton(it)?.setTextColor(accent) }
    }

    /**
     * The point count is read before the service is told to stop, while the state is still
     * Recording. Fewer than two points, for example a single point, gives the too-short message.
     * The toast is chosen from this count alone.
     */
    private fun stopTrackRecording() {
        val state = TrackManager.recordingState.value as? TrackManager.RecordingState.Recording
        val pointCount = state?.pointCount ?: 0
        TrackRecordingService.stop(this)

        if (pointCount < 2) {
            Toast.makeText(this, getString(R.string.track_too_short), Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(this, getString(R.string.track_saved_title), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The discard request goes to the service only after this second confirmation.
     */
    private fun confirmDiscardRecording() {
        appDialog(this)
            .setTitle(getString(R.string.track_discard))
            .setMessage(getString(R.string.track_discard_confirm))
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                TrackRecordingService.discard(this)
            }
            .setNegativeButton(getString(R.string.no), null)
            .create()
            .show()
    }

    /**
     * Shows a plain message when no tracks exist. Otherwise each row has the name on the first
     * line and distance and duration on the second. A tap opens that track's actions; the row
     * index points into the same tracks list the labels came from.
     */
    fun showTracksDialog() {
        val tracks = TrackManager.tracks(this)
        if (tracks.isEmpty()) {
            appDialog(this)
                .setTitle(getString(R.string.tracks_title))
                .setMessage(getString(R.string.track_empty))
                .setPositiveButton(getString(R.string.close), null)
                .create()
                .show()
            return
        }

        val labels = tracks.map { track ->
            "${track.name}\n${getString(
                R.string.track_info,
                TrackManager.formatDistance(this, track.distanceMeters),
                TrackManager.formatDuration(this, track.durationMs)
            )}"
        }.toTypedArray<CharSequence>()

        val dialog = appDialog(this)
            .setTitle(getString(R.string.tracks_title))
            .setItems(labels) { _, which -> showTrackActions(tracks[which]) }
            .setNegativeButton(getString(R.string.close), null)
            .create()

        dialog.show()
    }

    private fun showTrackActions(track: TrackManager.Track) {
        showActionsDialog(
            track.name,
            listOf(
                getString(R.string.track_show_on_map) to {
                    // Showing a route and driving a backtrack are not the same thing;
                    // one of the two has to give.
                    TrackManager.backtrackTrack.value = null
                    TrackManager.trackToShow.value = track.id
                    goToMap()
                },
                getString(R.string.track_backtrack) to {
                    // Backtracking likewise clears the shown route first, so after either action
                    // at most one of the two flags holds a track id.
                    TrackManager.trackToShow.value = null
                    TrackManager.backtrackTrack.value = track.id
                    goToMap()
                    Toast.makeText(this, getString(R.string.backtrack_started), Toast.LENGTH_LONG).show()
                },
                getString(R.string.track_rename) to { showRenameTrackDialog(track) },
                getString(R.string.track_export_gpx) to {
                    // The id is parked before launch because the picker callback gets only the
                    // Uri. If the launch throws, the id is cleared so no later result writes this
                    // track.
                    pendingGpxTrackId = track.id
                    try {
                        // The file name keeps only letters of any script, digits, spaces,
                        // underscores and hyphens. Example: "Лес 12/05!" becomes "Лес 1205.gpx".
                        gpxExportLauncher.launch(
                            track.name.replace(Regex("""[^\p{L}\d _-]"""), "") + ".gpx"
                        )
                    } catch (e: Exception) {
                        pendingGpxTrackId = null
                        Toast.makeText(
                            this,
                            getString(R.string.track_export_error, e.message ?: ""),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                },
                getString(R.string.track_delete) to { confirmDeleteTrack(track) }
            )
        )
    }

    /** Shows the actions as a list; tapping a row runs its action. */
    private fun showActionsDialog(title: String, actions: List<Pair<String, () -> Unit>>) {
        // Tapping a row closes the list and calls the paired action. The index refers to the same
        // actions list the labels were taken from, so labels and actions stay matched.
        val dialog = appDialog(this)
            .setTitle(title)
            .setItems(actions.map { it.first }.toTypedArray<CharSequence>()) { _, which ->
                actions[which].second()
            }
            .setNegativeButton(getString(R.string.close), null)
            .create()
        dialog.show()
    }

    // Switches to the map unless it is already shown.
    private fun goToMap() {
        // When the map is already shown, no new fragment is made, and the track flags set by the
        // callers are left to the existing map screen.
        if (currentFragment != "home") showHomeFragment()
    }

    private fun showRenameTrackDialog(track: TrackManager.Track) {
        val editText = EditText(this).apply {
            setText(track.name)
            hint = getString(R.string.track_name_hint)
            setTextColor(getColorFromAttr(R.attr.ngTextColor))
            // setPadding takes raw pixels, so the visible inset changes with screen density.
            setPadding(40, 30, 40, 30)
        }

        appDialog(this)
            .setTitle(getString(R.string.track_rename))
            .setView(editText)
            .setPositiveButton(getString(R.string.save)) { _, _ ->
                if (!TrackManager.rename(this, track.id, editText.text.toString())) {
                    // A false result from rename is reported as a storage write error. The dialog
                    // has already closed by this point.
                    Toast.makeText(this, getString(R.string.storage_write_error), Toast.LENGTH_LONG).show()
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
            .show()
    }

    /**
     * The track flags are cleared only when delete succeeds, so neither the shown route nor a
     * backtrack is left pointing at a removed id. A failed delete leaves the flags as they were.
     */
    private fun confirmDeleteTrack(track: TrackManager.Track) {
        appDialog(this)
            .setTitle(getString(R.string.track_delete))
            .setMessage(getString(R.string.track_delete_confirm, track.name))
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                if (TrackManager.delete(this, track.id)) {
                    if (TrackManager.trackToShow.value == track.id) TrackManager.trackToShow.value = null
                    if (TrackManager.backtrackTrack.value == track.id) TrackManager.backtrackTrack.value = null
                }
            }
            .setNegativeButton(getString(R.string.no), null)
            .create()
            .show()
    }

    /**
     * A missing track returns silently. Mode "wt" truncates any content already at the Uri. A null
     * stream becomes an exception through error(), so it ends in the same toast as a write
     * failure, with "no stream" as its message. toByteArray encodes the text as UTF-8 by default.
     */
    private fun writeGpx(trackId: Long, uri: Uri) {
        val track = TrackManager.track(this, trackId) ?: return
        try {
            contentResolver.openOutputStream(uri, "wt")?.use { out ->
                out.write(TrackManager.toGpx(track, TrackManager.points(this, trackId)).toByteArray())
            } ?: error("no stream")
            Toast.makeText(this, getString(R.string.track_exported), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Toast.makeText(
                this,
                getString(R.string.track_export_error, e.message ?: ""),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /** An unfinished recording was found — ask whether to keep it. */
    private fun offerRecoverTrack(trackId: Long) {
        // Yes saves the unfinished recording under a default name; a null result from
        // recoverUnfinished is reported as too short. No discards the recording. Dismissing
        // without a button runs neither branch.
        appDialog(this)
            .setTitle(getString(R.string.track_recovered_title))
            .setMessage(getString(R.string.track_recovered_message))
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                val saved = TrackManager.recoverUnfinished(
                    this, trackId, TrackManager.defaultName(this)
                )
                Toast.makeText(
                    this,
                    getString(if (saved != null) R.string.track_saved_title else R.string.track_too_short),
                    Toast.LENGTH_LONG
                ).show()
            }
            .setNegativeButton(getString(R.string.no)) { _, _ ->
                TrackManager.discardUnfinished(this, trackId)
            }
            .create()
            .show()
    }

    // ==================== ОФЛАЙН-КАРТА ====================

    fun openOfflineMapSettings() = showOfflineMapDialog()

    /**
     * Live dialog: installed map, download progress, and the import button —
     * all in one place, updated from [OfflineMapManager.downloadState].
     */
    private fun showOfflineMapDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_offline_map, null)
        val textColor = getColorFromAttr(R.attr.ngTextColor)
        val accent = getColorFromAttr(R.attr.colorPrimary)

        val tvStatus = view.findViewById<TextView>(R.id.tv_offline_status)
        val tvHint = view.findViewById<TextView>(R.id.tv_offline_hint)
        val btnDownload = view.findViewById<Button>(R.id.btn_offline_download)
        val btnPick = view.findViewById<Button>(R.id.btn_offline_pick)
        val btnDelete = view.findViewById<Button>(R.id.btn_offline_delete)

        tvStatus.setTextColor(textColor)
        tvHint.setTextColor(textColor)
        listOf(btnDownload, btnPick, btnDelete).forEach {
            it.setTextColor(textColor)
            it.backgroundTintList = android.content.res.ColorStateList.valueOf(accent)
        }

        val dialog = appDialog(this)
            .setTitle(getString(R.string.offline_map))
            .setView(view)
            .setNegativeButton(getString(R.string.close), null)
            .create()

        // Re-render on every download state change until the dialog is dismissed.
        val collectJob = lifecycleScope.launch {
            watchOfflineMap(dialog, tvStatus, tvHint, btnDownload, btnPick, btnDelete)
        }
        // Cancelling on dismiss stops this dialog's watcher. lifecycleScope also stops it if the
        // activity is destroyed first.
        dialog.setOnDismissListener { collectJob.cancel() }

        // While a download runs, this button cancels it and the dialog stays open. Otherwise it
        // closes the dialog and opens the region list.
        btnDownload.setOnClickListener {
            val running = OfflineMapManager.downloadState.value is OfflineMapManager.DownloadState.Running
            if (running) {
                MapDownloadService.cancel(this)
            } else {
                dialog.dismiss()
                chooseOfflineRegion()
            }
        }
        btnPick.setOnClickListener {
            dialog.dismiss()
            try {
                offlineMapLauncher.launch(arrayOf("*/*"))
            } catch (e: Exception) {
                Toast.makeText(this, getString(R.string.error) + ": " + e.message, Toast.LENGTH_LONG).show()
            }
        }
        btnDelete.setOnClickListener {
            dialog.dismiss()
            confirmDeleteOfflineMap()
        }

        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(accent)
    }

    /**
     * Region titles follow the app language, in Russian only for "ru". The tapped index selects
     * both the region and its label, which stay aligned because labels is mapped from regions in
     * order.
     */
    private fun chooseOfflineRegion() {
        val regions = OfflineMapManager.REGIONS
        val ru = getCurrentLanguage() == "ru"
        val labels = regions.map { if (ru) it.titleRu else it.titleEn }
        appDialog(this)
            .setTitle(getString(R.string.offline_map_choose_region))
            .setItems(labels.toTypedArray()) { _, which ->
                confirmDownloadRegion(regions[which], labels[which])
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
            .show()
    }

    /**
     * The call goes through the import alias downloadRegion. An unqualified confirmDownloadRegion
     * here would resolve to this member and call itself. The work runs in lifecycleScope, so it
     * ends with the activity.
     */
    private fun confirmDownloadRegion(region: OfflineMapManager.Region, title: String) {
        lifecycleScope.launch {
            downloadRegion(region, title)
        }
    }

    /** Handed to [downloadRegion]: actually starts the download, off to the service. */
    fun startMapDownload(region: OfflineMapManager.Region) {
        // The notification permission is requested without waiting for the answer, and the
        // download starts either way.
        requestNotificationPermissionIfNeeded()
        MapDownloadService.start(this, region)
        Toast.makeText(
            this,
            getString(R.string.offline_map_background_hint),
            Toast.LENGTH_LONG
        ).show()
        // Watch for the download to finish, then offer to show the new map.
        // One collector at a time: a new download replaces the previous one's. Each Done state it
        // sees leads to the offer below.
        downloadCollector?.cancel()
        downloadCollector = lifecycleScope.launch {
            OfflineMapManager.downloadState.collect(StartMapDownloadCollector(this@MainActivity))
        }
    }

    /**
     * Only Android 13 (TIRAMISU) and later have a runtime notification permission; earlier
     * versions skip the request.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /** Resets the download state and offers to switch to the downloaded offline map. */
    fun offerToShowOfflineMap(sizeMb: Long) {
        // The state is reset to Idle before the dialog appears, so any collector of downloadState
        // next sees Idle instead of the finished state.
        OfflineMapManager.downloadState.value = OfflineMapManager.DownloadState.Idle
        appDialog(this)
            .setTitle(getString(R.string.offline_map))
            .setMessage(
                getString(R.string.offline_map_done, sizeMb) +
                    "\n\n" + getString(R.string.offline_map_show_now)
            )
            .setPositiveButton(getString(R.string.offline_map_show_now_yes)) { _, _ ->
                OfflineMapManager.setMapMode(this, OfflineMapManager.MapMode.OFFLINE)
                // Choosing offline mode rebuilds the map only when it is the current screen;
                // elsewhere only the stored mode changes.
                if (currentFragment == "home") showHomeFragment()
            }
            .setNegativeButton(getString(R.string.later), null)
            .create()
            .show()
    }

    /**
     * The alias runOfflineMapImport keeps the call from resolving to this member of the same name.
     * The import runs in lifecycleScope after the starting toast.
     */
    private fun importOfflineMap(uri: Uri) {
        Toast.makeText(this, getString(R.string.offline_map_downloading_unknown), Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            runOfflineMapImport(uri)
        }
    }

    /**
     * The confirmation shows the installed map's label, or "map" when there is none, together with
     * its size from mapSizeMb.
     */
    private fun confirmDeleteOfflineMap() {
        appDialog(this)
            .setTitle(getString(R.string.offline_map_delete))
            .setMessage(getString(
                R.string.offline_map_installed,
                OfflineMapManager.mapLabel(this) ?: "map",
                OfflineMapManager.mapSizeMb(this)
            ))
            .setPositiveButton(getString(R.string.delete)) { _, _ ->
                OfflineMapManager.deleteMap(this)
                Toast.makeText(this, getString(R.string.offline_map_deleted), Toast.LENGTH_SHORT).show()
                // As after a new map, the map screen is rebuilt so its mode and label drop the deleted file.
                if (currentFragment == "home") showHomeFragment()
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
            .show()
    }

    // ==================== НАВИГАЦИЯ ====================

    private fun showHomeFragment() {
        currentFragment = "home"
        // Each screen swap replaces the one container. The fragment is rebuilt even when the same
        // screen is already shown.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, MapFragment())
            .commit()
    }

    private fun showAddPointFragment() {
        currentFragment = "add_point"
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, AddPointFragment())
            .commit()
    }

    /**
     * The editor alone is added to the back stack, so popping it returns to the screen it
     * replaced. The other swaps are not recorded.
     */
    fun showPointEditorFragment(fragment: PointEditorFragment) {
        currentFragment = "point_editor"
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    private fun showNavigationFragment(targetPoint: MushroomPoint) {
        currentFragment = "navigation"
        // The target point is kept in currentTargetPoint and also passed to the fragment through
        // newInstance.
        currentTargetPoint = targetPoint
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, NavigationFragment.newInstance(targetPoint))
            .commit()
    }

    private fun setupGpsMonitoring() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsStatusTextView = binding.tvGpsStatus

        // The GPS provider is checked when this method is called, each time the activity resumes.
        // It is not watched continuously.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            val gpsText = getString(R.string.gps_disabled)
            gpsStatusTextView.text = "🔴 ${getString(R.string.gps_module)}: $gpsText"
            // The line is filled only when GPS is off. When GPS is on, the text is emptied and the
            // colour set here is left as it was.
            gpsStatusTextView.setTextColor(0xFFFF0000.toInt())
        } else {
            gpsStatusTextView.text = ""
        }
    }

    /**
     * Public entry points that the screens call. Each one goes through a show method, so
     * currentFragment stays in step with the container.
     */
    fun navigateToAddPoint() = showAddPointFragment()

    /**
     * This list is also rebuilt after a successful import if it is the current screen.
     */
    fun navigateToPointSelection() {
        currentFragment = "point_selection"
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, PointSelectionFragment())
            .commit()
    }

    fun navigateToHome() = showHomeFragment()

    fun startNavigation(point: MushroomPoint) = showNavigationFragment(point)

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The outcome is judged from the permissions now held, not from grantResults. Precise
        // access gives a toast, approximate only opens the explanation, and neither gives a
        // warning. In all three cases the map is rebuilt if it is current, which is also how the
        // first map appears when onCreate waited for this answer. The GPS line is refreshed as
        // well.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            val coarseGranted = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            if (checkLocationPermission()) {
                Toast.makeText(this, getString(R.string.permission_granted), Toast.LENGTH_SHORT).show()
            } else if (coarseGranted) {
                // Only approximate location was granted.
                showPreciseLocationRequiredDialog()
            } else {
                Toast.makeText(this, getString(R.string.permission_required), Toast.LENGTH_LONG).show()
            }
            if (currentFragment == "home") showHomeFragment()
            setupGpsMonitoring()
        }
    }

    /**
     * "Approximate" granted where "Precise" is wanted: ask again, or open the
     * app settings when the system will no longer ask.
     */
    private fun showPreciseLocationRequiredDialog() {
        // When the system can still show the prompt, Open settings requests the permission again.
        // Otherwise it opens the app details page, and a failure to open that page is only logged.
        appDialog(this)
            .setTitle(getString(R.string.precise_location_title))
            .setMessage(getString(R.string.precise_location_message))
            .setPositiveButton(getString(R.string.open_settings)) { _, _ ->
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    requestLocationPermission()
                } else {
                    try {
                        startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.fromParts("package", packageName, null))
                        )
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Cannot open app settings", e)
                    }
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }
}
