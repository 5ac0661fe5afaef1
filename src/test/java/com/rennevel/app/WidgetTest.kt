package com.rennevel.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)

    /** Clicks the view with that id and returns the data of the activity that the click started. */
    private fun clickAndGetStartedData(root: View, id: Int): String? {
        // The click fires the view's pending intent; idling the looper lets the launch be recorded
        // before it is read.
        root.findViewById<View>(id)!!.performClick()
        ShadowLooper.idleMainLooper()
        val started = shadowOf(app).nextStartedActivity
        // Every click, the whole widget included, must open MainActivity.
        assertEquals(MainActivity::class.java.name, started.component?.className)
        return started.dataString
    }

    @Test
    fun widgetButtonsOpenTheAppWithTheirActions() {
        val widgetId = shadowOf(manager).createWidget(VoidWidgetProvider::class.java, R.layout.widget_void)
        val root = shadowOf(manager).getViewFor(widgetId)

        assertEquals(R.id.widget_root, root.id)
        // The root and the header open the app plainly, with no action data.
        assertNull(clickAndGetStartedData(root, R.id.widget_root))
        assertNull(clickAndGetStartedData(root, R.id.widget_header))
        assertEquals("void://action?name=paste", clickAndGetStartedData(root, R.id.btn_paste))
        assertEquals("void://action?name=upload", clickAndGetStartedData(root, R.id.btn_upload))
        assertEquals("void://action?name=download_latest", clickAndGetStartedData(root, R.id.btn_download))
    }

    @Test
    fun updateAllWidgetsBindsEveryPlacedWidget() {
        val widgetId = 7
        // The id is only bound, not created with a layout, so the view checked below has to come
        // from updateAllWidgets.
        shadowOf(manager).bindAppWidgetId(widgetId, ComponentName(app, VoidWidgetProvider::class.java))

        VoidWidgetProvider.updateAllWidgets(app)

        val root = shadowOf(manager).getViewFor(widgetId)
        assertNotNull(root)
        assertEquals("void://action?name=paste", clickAndGetStartedData(root, R.id.btn_paste))
    }

    @Test
    fun copyButtonFetchesTheLatestClipThroughTheReceiver() {
        val widgetId = shadowOf(manager).createWidget(VoidWidgetProvider::class.java, R.layout.widget_void)

        val data = clickAndGetStartedData(shadowOf(manager).getViewFor(widgetId), R.id.btn_copy)

        // Copy both shows a toast and opens the app with copy_latest, which the activity then
        // hands to the page.
        assertEquals("VOID // Fetching latest clip...", ShadowToast.getTextOfLatestToast())
        assertEquals("void://action?name=copy_latest", data)
    }
}
