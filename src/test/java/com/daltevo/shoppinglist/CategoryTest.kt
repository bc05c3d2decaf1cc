/*
 * Drives the categories tab from MainActivity on a fresh database: the sorted, coloured list,
 * search, the create and edit dialog with its colour grid, and deleting. Tests seed rows straight
 * through DBHelper, act on views, then check both the screen and the stored row read back through
 * a cursor. The helpers look up the latest dialog on each call, and colour positions come from the
 * category_color_group array rather than fixed values.
 */
package com.daltevo.shoppinglist

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class CategoryTest : AppTest() {
    private val pal get() = RuntimeEnvironment.getApplication().resources.getStringArray(R.array.category_color_group)

    /**
     * Inserted in this order, the rows get ids 1, 2 and 3, which cat(2) and readCategoryById(2)
     * below rely on.
     */
    private fun seed() {
        db.insertCategory(CategoryModel("MEAT", "#E53935"))
        db.insertCategory(CategoryModel("FRUIT", "#43A047"))
        db.insertCategory(CategoryModel("BAKERY", "#1E88E5"))
    }

    private fun open() = launch(R.id.tab_categories)
    private fun names(a: MainActivity, id: Int = R.id.tv_category_name) = texts(a.window.decorView, id)
    private fun row(a: MainActivity, i: Int) = a.findViewById<RecyclerView>(R.id.rv_category).getChildAt(i)
    private fun grid() = dialog().findViewById<GridView>(R.id.gv_color)
    /**
     * Positions in the laid-out grid whose check mark is visible; a view handed out by the adapter
     * but not attached to the grid is not counted.
     */
    private fun checks() = (0 until grid().childCount).filter { grid().getChildAt(it).findViewById<View>(R.id.iv_color_check).visibility == View.VISIBLE }
    private fun tap(i: Int) = click(grid().getChildAt(i).findViewById(R.id.ib_color))
    private fun name(s: String) { dialog().findViewById<EditText>(R.id.et_category_name).setText(s); idle() }
    private fun cat(id: Int) = db.readCategoryById(id).run { moveToFirst(); getString(getColumnIndex("name")) to getString(getColumnIndex("color")) }
    private fun assertError() = assertEquals("Please enter a name", shadowOf(dialog()).message)

    @Test
    fun listsSortedColouredStriped() {
        seed()
        val a = open()
        // Inserted as MEAT, FRUIT, BAKERY, the rows come back sorted by name.
        assertEquals(listOf("BAKERY", "FRUIT", "MEAT"), names(a))
        listOf("#1E88E5", "#43A047", "#E53935").forEachIndexed { i, c ->
            val r = row(a, i)
            assertEquals(Color.parseColor(c), r.findViewById<TextView>(R.id.tv_category_name).currentTextColor)
            assertEquals(Color.parseColor(c), (r.findViewById<View>(R.id.tv_tag_category).background as ColorDrawable).color)
            // Even rows get a grey stripe and odd rows no background at all, e.g. row 0 BAKERY is
            // striped and row 1 FRUIT is not; name text and tag both take the category's own
            // colour.
            val bg = (r.findViewById<View>(R.id.cl_category).background as? ColorDrawable)?.color
            assertEquals(if (i % 2 == 0) Color.parseColor("#EEEEEE") else null, bg)
        }
    }

    @Test
    fun searchesByName() {
        seed()
        val a = open()
        val sv = a.findViewById<SearchView>(R.id.sv_category)
        // The lower-case query "ui" must find the stored FRUIT, so matching ignores case; an empty
        // query brings all three back.
        sv.setQuery("ui", false); idle()
        assertEquals(listOf("FRUIT"), names(a))
        sv.setQuery("xyz", false); idle()
        assertEquals(listOf("No categories"), names(a, R.id.tv_empty))
        sv.setQuery("", false); idle()
        assertEquals(listOf("BAKERY", "FRUIT", "MEAT"), names(a))
    }

    @Test
    fun createsCategory() {
        val a = open()
        click(a.findViewById(R.id.fab_category))
        assertEquals("New category", dialog().findViewById<TextView>(R.id.tv_category_title).text.toString())
        assertEquals(pal.size, grid().childCount)
        // One cell per palette entry, and a new category starts on position 0.
        assertEquals(listOf(0), checks())
        // The grid may ask again for a position it has shown, handing in a fresh view.
        val again = grid().adapter.getView(2, null, grid())!!
        assertEquals(Color.parseColor(pal[2]), again.findViewById<View>(R.id.ib_color).backgroundTintList!!.defaultColor)
        click(again.findViewById(R.id.ib_color))
        // Tapping the fresh view checks it and clears the check from position 0, so no attached
        // cell shows one; tap(4) then leaves position 4 as the single check.
        assertEquals(View.VISIBLE to emptyList<Int>(), again.findViewById<View>(R.id.iv_color_check).visibility to checks())
        tap(4)
        assertEquals(listOf(4), checks())
        name("dairy")
        press(AlertDialog.BUTTON_POSITIVE)
        // The name typed as "dairy" is stored upper-cased with the palette colour at position 4,
        // as id 1 of an empty table.
        assertEquals("DAIRY" to pal[4], cat(1))
        assertEquals(listOf("DAIRY"), names(a))
        assertEquals(emptyList<String>(), names(a, R.id.tv_empty))

        click(a.findViewById(R.id.fab_category))
        press(AlertDialog.BUTTON_POSITIVE)
        // Saving with a blank name shows the error instead and inserts nothing.
        assertError()
        assertEquals(1, db.readAllCategories().count)
    }

    @Test
    fun editsCategory() {
        seed()
        val a = open()
        // Row 1 is FRUIT after sorting, stored as id 2; its dialog preselects the palette position
        // of its colour.
        click(row(a, 1))
        assertEquals("Edit category", dialog().findViewById<TextView>(R.id.tv_category_title).text.toString())
        assertEquals("FRUIT", dialog().findViewById<EditText>(R.id.et_category_name).text.toString())
        assertEquals(listOf(pal.indexOf("#43A047")), checks())
        tap(3)
        name("veg")
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("VEG" to pal[3], cat(2))
        assertEquals(listOf("BAKERY", "MEAT", "VEG"), names(a))

        click(row(a, 2))
        name("")
        press(AlertDialog.BUTTON_POSITIVE)
        assertError()
        assertEquals("VEG" to pal[3], cat(2))
    }

    @Test
    fun deletesCategoryKeepingProducts() {
        seed()
        db.insertProduct(ProductModel(0, "Apple", 2))
        // ProductModel takes the category id last: Apple and Pear go to FRUIT (2), Steak to MEAT
        // (1).
        db.insertProduct(ProductModel(0, "Steak", 1))
        db.insertProduct(ProductModel(0, "Pear", 2))
        val a = open()
        click(row(a, 1).findViewById(R.id.ib_category_delete))
        assertEquals("Do you really want to delete this category?", shadowOf(dialog()).message)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("BAKERY", "MEAT"), names(a))
        assertEquals(0, db.readCategoryById(2).count)
        // Deleting FRUIT moves its products to category -1 instead of deleting them, and MEAT
        // keeps Steak.
        val p = db.readProductByCategory(-1)
        assertEquals(listOf("Apple", "Pear"), generateSequence { if (p.moveToNext()) p.getString(p.getColumnIndex("name")) else null }.toList())
        assertEquals(1, db.readProductByCategory(1).count)

        a.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.tab_products
        idle()
        assertEquals(listOf("MEAT", "No category"), names(a, R.id.tv_section_name))
        // On the products tab the remaining category comes before the No category section holding
        // Apple and Pear.
        assertEquals(listOf("Steak", "Apple", "Pear"), names(a, R.id.tv_product_name))
    }
}
