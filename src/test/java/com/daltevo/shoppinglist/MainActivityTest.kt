package com.daltevo.shoppinglist

import android.support.v7.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun opensOnShoppingListsAndSwitchesTabs() {
        val activity = launch()
        assertTrue(activity.supportFragmentManager.fragments.single() is ShopListFragment)
        assertTrue(activity.findViewById<RecyclerView>(R.id.rv_shop_list).isShown)

        launchTab(activity, R.id.tab_products)
        assertTrue(activity.supportFragmentManager.fragments.single() is ProductFragment)
        assertTrue(activity.findViewById<RecyclerView>(R.id.rv_product).isShown)

        launchTab(activity, R.id.tab_categories)
        assertTrue(activity.supportFragmentManager.fragments.single() is CategoryFragment)
        assertEquals("No categories", texts(activity.window.decorView, R.id.tv_empty).single())
    }

    @Test
    fun showsListCards() {
        db.insertShopList(ShopListModel("Weekend"))
        db.insertProduct(ProductModel(0, "Apple", -1))
        db.insertListProd(ListProdModel(1, 1, 0))
        val activity = launch()
        val root = activity.window.decorView
        println(texts(root, R.id.tv_shop_list_title) + texts(root, R.id.tv_item_missing))
        click(activity.findViewById(R.id.background_expand))
        println(texts(root, R.id.tv_prod_shop_name) + texts(root, R.id.tv_item_missing))
    }

    private fun launchTab(activity: MainActivity, id: Int) {
        activity.findViewById<android.support.design.widget.BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
        idle()
    }
}
