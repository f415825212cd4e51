/*
 * Fills a progress bar from 0 to 100 over about half a second, then opens either the EULA screen
 * or MainActivity and finishes itself. A background thread advances progressStatus and posts each
 * value to a main-looper handler, and only that handler touches the views. The choice of the next
 * screen is also posted, so startActivity runs on the main thread.
 */
package com.brilevik

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    private lateinit var progressBar: ProgressBar
    private lateinit var tvProgress: TextView
    private var progressStatus = 0
    /**
     * This handler is bound to the main looper, which lets the worker thread hand view updates to
     * the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Total animation time in milliseconds, split evenly across 100 one-percent steps.
     */
    private val totalDuration = 500L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        SystemInsets.applyToRoot(findViewById(android.R.id.content))
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        progressBar = findViewById(R.id.progressBar)
        tvProgress = findViewById(R.id.tvProgress)
        findViewById<TextView>(R.id.tvVersion).text = "v${CloudConfig.appVersion(this)}"

        startLoadingAnimation()
    }

    private fun startLoadingAnimation() {
        Thread {
            while (progressStatus < 100) {
                // Увеличиваем прогресс на 1%
                progressStatus++

                handler.post {
                    progressBar.progress = progressStatus
                    tvProgress.text = "${getString(R.string.load)} $progressStatus%"
                }

                try {
                    // 500 / 100 = 5 ms per step, so the bar reaches 100% after about 100 × 5 = 500
                    // ms plus scheduling delay.
                    Thread.sleep(totalDuration / 100)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }

            // После завершения загрузки
            handler.post {
                // EulaActivity.shouldShowEula decides whether the agreement screen comes before
                // the main screen.
                val nextScreen = if (EulaActivity.shouldShowEula(this)) {
                    Intent(this, EulaActivity::class.java)
                } else {
                    Intent(this, MainActivity::class.java)
                }
                startActivity(nextScreen)
                // Finishing removes the splash screen from the back stack, so Back from the next
                // screen does not return here.
                finish()
            }
        }.start()
    }
}
