/*
 * Robolectric tests of the first-launch path: the splash screen hands over to the EULA screen,
 * accepting leads to the map, and declining leaves the app. The choice also decides where later
 * splash starts go. splashHandsOver returns the splash activity and the intent it started, and
 * each test feeds that intent to Robolectric.buildActivity by hand.
 */
package com.brilevik

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brilevik.AppRun.splashHandsOver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstStartPassesEulaToTheMap() {
        AppRun.resetSingletons()
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (splash, next) = splashHandsOver()
        assertTrue(splash.isFinishing)
        assertEquals(EulaActivity::class.java.name, next.component?.className)

        val eula = Robolectric.buildActivity(EulaActivity::class.java, next).setup().get()
        eula.findViewById<View>(R.id.btn_accept).performClick()
        val main = shadowOf(eula).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        // Idling the main looper lets pending fragment work finish before the container is
        // queried.
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)
        assertTrue(fragment is MapFragment)
        assertTrue(fragment!!.requireView().findViewById<View>(R.id.tv_mode_online).isShown)
        println("Main screen shows:\n" + visibleTexts(activity.window.decorView).joinToString("\n") { "  $it" })

        // A second start goes straight to the map.
        assertEquals(MainActivity::class.java.name, splashHandsOver().second.component?.className)
    }

    /**
     * Declining must finish the EULA screen without starting anything. The next splash still
     * routes to the EULA, because nothing was accepted.
     */
    @Test
    fun declineLeavesWithoutTheMap() {
        val (_, next) = splashHandsOver()
        val eula = Robolectric.buildActivity(EulaActivity::class.java, next).setup().get()
        eula.findViewById<View>(R.id.btn_decline).performClick()
        assertTrue(eula.isFinishing)
        assertNull(shadowOf(eula).nextStartedActivity)
        assertEquals(EulaActivity::class.java.name, splashHandsOver().second.component?.className)
    }

    /**
     * Collects visible non-blank texts depth first. A hidden view cuts off its whole subtree,
     * because isShown is checked before any recursion.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
