package com.brilevik

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brilevik.databinding.ActivityEulaBinding

/** Licence agreement shown until it is accepted; declining leaves the app. */
class EulaActivity : AppCompatActivity() {

    companion object {
        private const val PREFS = "eula"
        private const val KEY_ACCEPTED = "accepted"

        /**
         * True until Accept has stored the flag. Nothing here ever clears it.
         */
        fun shouldShowEula(context: Context): Boolean =
            !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ACCEPTED, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.applyTheme(this)
        super.onCreate(savedInstanceState)
        val binding = ActivityEulaBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemInsets.applyToRoot(binding.root)

        binding.btnAccept.setOnClickListener {
            // The flag is stored before MainActivity starts, so later launches skip this screen.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_ACCEPTED, true).apply()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        // Declining stores nothing, so the agreement is shown again on the next launch.
        binding.btnDecline.setOnClickListener { finish() }
    }
}
