/*
 * Covers the shopping-lists tab, where each list is a card with a title, a missing-items line, an
 * expandable product list grouped by category, and a popup menu to edit, share or delete. Helpers
 * seed lists, products and list–product links with a check flag through DBHelper, so ids follow
 * insert order. The id rv_shop_list names both the card list and the product list inside each
 * card: card() looks from the activity, row() and rows() from within a card. Taps are verified
 * both in the stored prodCheck value and on screen.
 */
package com.daltevo.shoppinglist

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Paint
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShopListTest : AppTest() {
    private fun lists(vararg names: String) = names.forEach { db.insertShopList(ShopListModel(it)) }
    private fun prods(vararg names: String, cat: Int = -1) = names.forEach { db.insertProduct(ProductModel(0, it, cat)) }
    /**
     * check 0 is unchecked and 1 checked; each product id becomes one link to the list.
     */
    private fun put(list: Int, vararg prods: Int, check: Int = 0) = prods.forEach { db.insertListProd(ListProdModel(list, it, check)) }
    private fun card(a: MainActivity, i: Int = 0): View = a.findViewById<RecyclerView>(R.id.rv_shop_list).getChildAt(i)
    /**
     * Index 0 is the first section header, so the first product is at index 1.
     */
    private fun row(c: View, i: Int): View = c.findViewById<RecyclerView>(R.id.rv_shop_list).getChildAt(i)
    private fun rows(c: View) = c.findViewById<RecyclerView>(R.id.rv_shop_list).let { rv ->
        (0 until rv.childCount).map { (rv.getChildAt(it).findViewById<TextView>(R.id.tv_section_name) ?: rv.getChildAt(it).findViewById(R.id.tv_prod_shop_name)).text.toString() }
    }
    private fun checked(list: Int, prod: Int) = db.readListProd(list, prod).run { moveToFirst(); getInt(getColumnIndex("prodCheck")) }
    /**
     * Reads the strike-through bit from the name's paint flags.
     */
    private fun struck(r: View) = r.findViewById<TextView>(R.id.tv_prod_shop_name).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0
    private fun missing(a: MainActivity) = texts(a.window.decorView, R.id.tv_item_missing)
    private fun titles(a: MainActivity) = texts(a.window.decorView, R.id.tv_shop_list_title)
    /**
     * Takes the next started intent and checks it opens the editor for this list id.
     */
    private fun opened(a: MainActivity, id: Int) = shadowOf(a).nextStartedActivity.let {
        assertEquals(CreateShopListActivity::class.java.name, it.component!!.className)
        assertEquals(id, it.getIntExtra("shop_list_id", -1))
    }

    @Test
    fun cardsShowTitleAndMissingText() {
        lists("Weekend", "Party", "Done")
        prods("Apple", "Milk", "Salt")
        put(1, 1, 2)
        put(1, 3, check = 1)
        put(3, 1, check = 1)
        val a = launch()
        assertEquals(listOf("Weekend", "Party", "Done"), titles(a))
        // Weekend has Apple and Milk unchecked and Salt checked, so 2 items missing; Party has no
        // links, so Empty list; Done's only link is checked.
        assertEquals(listOf("2 items missing", "Empty list", "All items checked"), missing(a))
        assertEquals(emptyList<String>(), texts(a.window.decorView, R.id.tv_empty))
    }

    @Test
    fun searchFiltersCardsByName() {
        lists("Weekend", "Party", "Spending")
        val a = launch()
        val sv = a.findViewById<SearchView>(R.id.sv_category)
        sv.setQuery("END", false)
        idle()
        // "END" matches Weekend and Spending, so the filter is a case-insensitive substring match.
        assertEquals(listOf("Weekend", "Spending"), titles(a))
        sv.setQuery("xyz", false)
        idle()
        assertEquals(emptyList<String>(), titles(a))
        assertEquals(listOf("No shopping lists"), texts(a.window.decorView, R.id.tv_empty))
    }

    @Test
    fun searchIconFocusesSearchView() {
        val a = launch()
        val sv = a.findViewById<SearchView>(R.id.sv_category)
        sv.clearFocus()
        assertFalse(sv.hasFocus())
        click(a.findViewById(R.id.iv_search_icon))
        assertTrue(sv.hasFocus())
        // Tapping the icon focuses the search view and raises the soft keyboard.
        assertTrue(shadowOf(a.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
    }

    @Test
    fun fabCreatesList() {
        val a = launch()
        assertEquals(listOf("No shopping lists"), texts(a.window.decorView, R.id.tv_empty))
        click(a.findViewById(R.id.fab_shop_list))
        val d = dialog()
        assertEquals("New shopping list", d.findViewById<TextView>(R.id.tv_category_title).text.toString())
        assertEquals(View.GONE, d.findViewById<View>(R.id.tv_select_color).visibility)
        // The new-list dialog reuses the category dialog's title and name views with the colour
        // picker hidden.
        assertEquals(View.GONE, d.findViewById<View>(R.id.gv_color).visibility)
        d.findViewById<EditText>(R.id.et_category_name).setText("Weekend")
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(1, db.readShopListByName("Weekend").count)
        assertEquals(listOf("Weekend"), titles(a))
        assertEquals(emptyList<String>(), texts(a.window.decorView, R.id.tv_empty))

        click(a.findViewById(R.id.fab_shop_list))
        press(AlertDialog.BUTTON_POSITIVE)
        // A blank name shows the error and adds no second list.
        assertEquals("Please enter a name", shadowOf(dialog()).message.toString())
        assertEquals(1, db.readAllShopLists().count)
    }

    @Test
    fun expandShowsProductsByCategoryAndCollapses() {
        db.insertCategory(CategoryModel("Fruit", "#FF0000"))
        db.insertCategory(CategoryModel("Dairy", "#00FF00"))
        lists("Weekend")
        prods("Apple", "Pear", cat = 1)
        prods("Milk", cat = 2)
        prods("Salt")
        // Linked in the order Apple, Milk, Salt, Pear.
        put(1, 1, 3, 4, 2)
        val a = launch()
        val c = card(a)
        val arrow = c.findViewById<ImageView>(R.id.iv_indicator_expand)
        // Collapsed, the card shows no product names.
        assertEquals(emptyList<String>(), texts(c, R.id.tv_prod_shop_name))
        click(c.findViewById(R.id.background_expand))
        // Sections follow category name with uncategorised last, headers keep the stored case, and
        // the arrow turns up while expanded.
        assertEquals(listOf("Dairy", "Milk", "Fruit", "Apple", "Pear", "No category", "Salt"), rows(c))
        assertEquals(R.drawable.baseline_keyboard_arrow_up_black_24, shadowOf(arrow.drawable).createdFromResId)
        click(c.findViewById(R.id.background_expand))
        assertEquals(emptyList<String>(), texts(c, R.id.tv_prod_shop_name))
        assertEquals(R.drawable.baseline_keyboard_arrow_down_black_24, shadowOf(arrow.drawable).createdFromResId)
    }

    @Test
    fun tapChecksAndUnchecksProduct() {
        lists("Weekend")
        prods("Apple")
        put(1, 1)
        val a = launch()
        click(card(a).findViewById(R.id.background_expand))
        val r = row(card(a), 1)
        // Tapping the row stores check 1, strikes the name and updates the card's missing text.
        click(r)
        assertEquals(1, checked(1, 1))
        assertTrue(struck(r))
        assertEquals(listOf("All items checked"), missing(a))
        click(r.findViewById(R.id.cb_shop_list))
        assertEquals(0, checked(1, 1))
        assertFalse(struck(r))
        // Tapping the check box toggles back, and one missing item is worded in the singular.
        assertEquals(listOf("1 item missing"), missing(a))
    }

    @Test
    fun missingCountFollowsChecks() {
        lists("Weekend")
        prods("Apple", "Milk", "Salt")
        put(1, 1, 2)
        put(1, 3, check = 1)
        val a = launch()
        val c = card(a)
        click(c.findViewById(R.id.background_expand))
        // All three products are uncategorised, so rows 1 to 3 are Apple, Milk and Salt under one
        // header; Salt starts checked and struck.
        assertTrue(struck(row(c, 3)))
        assertEquals(listOf("2 items missing"), missing(a))
        click(row(c, 1).findViewById(R.id.cb_shop_list))
        click(row(c, 2).findViewById(R.id.cb_shop_list))
        assertEquals(listOf("All items checked"), missing(a))
        click(row(c, 3).findViewById(R.id.cb_shop_list))
        // Unchecking Salt gives back one missing item, and the stored flag follows.
        assertEquals(listOf("1 item missing"), missing(a))
        assertEquals(0, checked(1, 3))
        // Rows bound again, as when they scroll back into view, keep the count.
        c.findViewById<RecyclerView>(R.id.rv_shop_list).adapter!!.notifyDataSetChanged(); idle()
        assertEquals(listOf("1 item missing"), missing(a))
    }

    @Test
    fun editAndCardTapOpenListEditor() {
        lists("Weekend", "Party")
        val a = launch()
        click(card(a, 1).findViewById(R.id.iv_card_menu))
        pickPopupItem(R.id.menu_card_edit)
        // The second card's menu Edit opens list 2, and a plain tap on the first card opens list
        // 1.
        opened(a, 2)
        click(card(a, 0))
        opened(a, 1)
    }

    @Test
    fun cardMenuSharesListNameAndProducts() {
        lists("Weekend")
        prods("Apple", "Milk")
        put(1, 1, 2)
        val a = launch()
        click(card(a).findViewById(R.id.iv_card_menu))
        pickPopupItem(R.id.menu_card_share)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Sharing goes through a chooser whose wrapped intent carries the list name and then each
        // product, each followed by a newline.
        assertEquals("Weekend\nApple\nMilk\n", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun cardMenuDeletesListAfterConfirm() {
        lists("Weekend", "Party")
        put(1, 1)
        put(2, 1)
        val a = launch()
        click(card(a).findViewById(R.id.iv_card_menu))
        pickPopupItem(R.id.menu_card_delete)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("Party"), titles(a))
        assertEquals(0, db.readListProdByList(1).count)
        // Deleting after confirming drops list 1 with its links and leaves Party's link.
        assertEquals(1, db.readListProdByList(2).count)
    }
}
