/*
 * Exercises the editor for one shopping list, CreateShopListActivity, and the product picker,
 * SearchableActivity, that it starts for a result. open() taps the first card on the lists tab and
 * builds the editor from the intent that was started, and search() does the same for the picker
 * through the add-product menu item. The two activities are built apart, so add() hands the
 * picker's result code and intent back to the editor itself. Assertions compare the editor's rows
 * and what DBHelper holds for list 1.
 */
package com.daltevo.shoppinglist

import android.app.Activity
import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EditListTest : AppTest() {
    /**
     * Tag colours: grey for a product without category, green for Fruit and blue for Dairy, as
     * seeded.
     */
    private val grey = Color.parseColor("#BDBDBD")
    private val green = Color.parseColor("#43A047")
    private val blue = Color.parseColor("#1E88E5")

    @Test
    fun showsNameAndSortedProducts() {
        seed(1, 2, 3, 4)
        val a = open()
        assertEquals("Weekend", name(a).text.toString())
        // Salt (category -1) comes first, then Fruit's Bread and Tea, then Dairy's Milk, matching
        // ascending category id and then name.
        assertEquals(listOf("Salt", "Bread", "Tea", "Milk"), names(a))
        assertEquals(listOf(grey, green, green, blue), colors(a, R.id.rv_shop_list_product, R.id.tv_tag))
    }

    @Test
    fun addsPickedProduct() {
        seed(1, 2, 3)
        val a = open()
        add(a, "Salt")
        // Salt picked in the picker is added and sorted into first place.
        assertEquals(listOf("Salt", "Bread", "Tea", "Milk"), names(a))
    }

    @Test
    fun deleteButtonRemovesProduct() {
        seed(1, 2, 3, 4)
        val a = open()
        click(row(a, "Bread").findViewById(R.id.ib_product_delete))
        assertEquals(listOf("Salt", "Tea", "Milk"), names(a))
    }

    @Test
    fun backAsksToSaveOrDiscard() {
        seed(1, 2, 3)
        var a = open()
        a.onBackPressed()
        // With nothing changed, back finishes at once without asking.
        assertTrue(a.isFinishing)
        a = open()
        name(a).setText("")
        a.onBackPressed(); idle()
        assertEquals("Please enter a name", shadowOf(dialog()).message)
        // A blank name keeps the editor open behind an error dialog, which the positive button
        // dismisses.
        assertFalse(a.isFinishing)
        press(BUTTON_POSITIVE)
        name(a).setText("Party")
        click(row(a, "Bread").findViewById(R.id.ib_product_delete))
        a.onBackPressed(); idle()
        press(BUTTON_NEGATIVE)
        assertTrue(a.isFinishing)
        // Discarding leaves the stored list untouched: the new name and the removed Bread were
        // held only on screen.
        assertEquals("Weekend" to listOf(1, 2, 3), stored())
        a = open()
        name(a).setText("Party")
        add(a, "Salt")
        add(a, "Salt")
        click(row(a, "Bread").findViewById(R.id.ib_product_delete))
        // One of the two Salt rows is taken off again; the other is saved.
        click(row(a, "Salt").findViewById(R.id.ib_product_delete))
        shadowOf(a).clickMenuItem(android.R.id.home); idle()
        assertEquals("Save", dialog().getButton(BUTTON_POSITIVE).text.toString())
        press(BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
        // Up goes through the same prompt, and Save stores the new name with ids 1, 2 and 4: Bread
        // (3) off, one Salt (4) kept.
        assertEquals("Party" to listOf(1, 2, 4), stored())
    }

    @Test
    fun searchListsAndFiltersProducts() {
        seed(1)
        val s = search(open()).second
        val root = s.window.decorView
        assertEquals(listOf("Milk", "Bread", "Tea", "Salt"), texts(root, R.id.tv_product_search))
        // The picker lists every product, Dairy's Milk first and the uncategorised Salt last,
        // unlike the editor's order.
        assertEquals(listOf(blue, green, green, grey), colors(s, R.id.rv_product, R.id.tv_tag_search))
        val sv = searchView(root)!!
        sv.isIconified = false
        // The search view is expanded before a query is set; "ea" keeps Bread and Tea.
        sv.setQuery("ea", false); idle()
        assertEquals(listOf("Bread", "Tea"), texts(root, R.id.tv_product_search))
        sv.setQuery("xyz", false); idle()
        assertEquals(listOf("No products"), texts(root, R.id.tv_empty))
    }

    @Test
    fun pickReturnsOnlyNewProductId() {
        seed(1)
        val a = open()
        var s = search(a).second
        click(row(s, "Milk", R.id.rv_product, R.id.tv_product_search))
        assertTrue(s.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(s).resultCode)
        // Only Tea is on the list, so Milk (id 2) is new: the picker finishes with RESULT_OK and
        // the id as the string extra product_id.
        assertEquals("2", shadowOf(s).resultIntent.getStringExtra("product_id"))
        s = search(a).second
        click(row(s, "Tea", R.id.rv_product, R.id.tv_product_search))
        assertTrue(s.isFinishing)
        // Tea is already on list 1, so picking it cancels with no result, and back cancels as
        // well.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).resultCode)
        s = search(a).second
        s.onBackPressed()
        assertTrue(s.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).resultCode)
    }

    /**
     * Ids follow insert order: categories Fruit 1 and Dairy 2, products Tea 1, Milk 2, Bread 3,
     * Salt 4, and list 1; onList names product ids put on list 1 unchecked.
     */
    private fun seed(vararg onList: Int) {
        db.insertCategory(CategoryModel("Fruit", "#43A047"))
        db.insertCategory(CategoryModel("Dairy", "#1E88E5"))
        listOf("Tea" to 1, "Milk" to 2, "Bread" to 1, "Salt" to -1).forEach { db.insertProduct(ProductModel(0, it.first, it.second)) }
        db.insertShopList(ShopListModel("Weekend"))
        onList.forEach { db.insertListProd(ListProdModel(1, it, 0)) }
    }

    private fun open(): CreateShopListActivity {
        val main = launch()
        click(main.findViewById<RecyclerView>(R.id.rv_shop_list).getChildAt(0))
        val i = shadowOf(main).nextStartedActivity
        assertEquals(CreateShopListActivity::class.java.name, i.component!!.className)
        // Building from the started intent passes the editor the same extras, among them the list
        // id.
        return Robolectric.buildActivity(CreateShopListActivity::class.java, i).setup().get().also { idle() }
    }

    private fun search(a: Activity): Pair<Intent, SearchableActivity> {
        shadowOf(a).clickMenuItem(R.id.menu_add_product)
        val i = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(SearchableActivity::class.java.name, i.component!!.className)
        assertEquals(1, i.getIntExtra("shop_list_id", -1))
        return i to Robolectric.buildActivity(SearchableActivity::class.java, i).setup().get().also { idle() }
    }

    private fun add(a: Activity, product: String) {
        val (i, s) = search(a)
        click(row(s, product, R.id.rv_product, R.id.tv_product_search))
        shadowOf(a).receiveResult(i, shadowOf(s).resultCode, shadowOf(s).resultIntent)
        idle()
    }

    private fun name(a: Activity) = a.findViewById<EditText>(R.id.et_list_name)

    private fun names(a: Activity) = texts(a.window.decorView, R.id.tv_product_name)

    private fun rows(a: Activity, rv: Int) =
        a.findViewById<RecyclerView>(rv).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }

    private fun row(a: Activity, text: String, rv: Int = R.id.rv_shop_list_product, tv: Int = R.id.tv_product_name) =
        rows(a, rv).first { it.findViewById<TextView>(tv).text.toString() == text }

    private fun colors(a: Activity, rv: Int, tag: Int) =
        rows(a, rv).map { (it.findViewById<View>(tag).background as ColorDrawable).color }

    private fun searchView(v: View): SearchView? = v as? SearchView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { searchView(g.getChildAt(it)) } }

    /**
     * Ids are sorted so the check does not depend on the order the cursor returns them in.
     */
    private fun stored(): Pair<String, List<Int>> {
        val l = db.readShopListById(1).apply { moveToFirst() }
        val c = db.readListProdByList(1)
        val ids = generateSequence { if (c.moveToNext()) c.getInt(c.getColumnIndex("prodId")) else null }.toList()
        return l.getString(l.getColumnIndex("name")) to ids.sorted()
    }
}
