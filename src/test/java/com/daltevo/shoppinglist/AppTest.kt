package com.daltevo.shoppinglist

import android.app.AlertDialog
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app as a user does, from MainActivity, on a fresh database, and drives its screens.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val db: DBHelper get() = DBHelper.getInstance(RuntimeEnvironment.getApplication())

    @After
    fun forgetDatabase() {
        // DBHelper keeps one instance for the process, and each test has a database of its own.
        val field = DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as DBHelper?)?.close()
        field.set(null, null)
    }

    fun launch(tab: Int = R.id.tab_shop_lists): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = tab
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun click(view: View) {
        view.performClick()
        idle()
    }

    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Presses a button (AlertDialog.BUTTON_POSITIVE ...) of the dialog on top. */
    fun press(button: Int) = click(dialog().getButton(button))

    /** Picks the item with this id from the popup menu on top. */
    fun pickPopupItem(itemId: Int) {
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.let { findList(it)!! }
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == itemId }
        list.performItemClick(list.getChildAt(position), position, 0)
        idle()
    }

    private fun findList(view: View): ListView? = view as? ListView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).mapNotNull { findList(group.getChildAt(it)) }.firstOrNull() }

    /** The texts of the shown views with this id below root, in screen order. */
    fun texts(root: View, id: Int): List<String> =
        if (root.visibility != View.VISIBLE) emptyList()
        else (if (root.id == id && root is TextView) listOf(root.text.toString()) else emptyList()) +
            (if (root is ViewGroup) (0 until root.childCount).flatMap { texts(root.getChildAt(it), id) } else emptyList())
}
