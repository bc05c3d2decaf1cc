/*
 * Checks that the app opens on the shopping-list fragment and that each tab replaces it, so the
 * fragment manager holds exactly one fragment at a time.
 */
package com.daltevo.shoppinglist

import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun opensOnShoppingListsAndSwitchesTabs() {
        val activity = launch()
        val tabs = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertTrue(activity.supportFragmentManager.fragments.single() is ShopListFragment)
        assertTrue(activity.findViewById<RecyclerView>(R.id.rv_shop_list).isShown)

        click(tabs.findViewById(R.id.tab_products))
        assertTrue(activity.supportFragmentManager.fragments.single() is ProductFragment)
        assertTrue(activity.findViewById<RecyclerView>(R.id.rv_product).isShown)

        click(tabs.findViewById(R.id.tab_categories))
        assertTrue(activity.supportFragmentManager.fragments.single() is CategoryFragment)
        // With no categories stored, the categories tab shows only its No categories placeholder.
        assertEquals(listOf("No categories"), texts(activity.window.decorView, R.id.tv_empty))
    }
}
