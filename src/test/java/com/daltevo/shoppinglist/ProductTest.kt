/*
 * Drives the products tab: a sectioned list in which each category that has products gets an
 * upper-case header row followed by its products, plus the add and edit dialog with a category
 * spinner and delete behind a confirm dialog. Tests seed rows through DBHelper, open the tab, and
 * read the RecyclerView's children in order, taking a header's text or else a product's name from
 * each.
 */
package com.daltevo.shoppinglist

import android.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/**
 * A 1000dp tall screen keeps every row laid out, since rows() only sees attached children.
 */
@Config(qualifiers = "h1000dp")
class ProductTest : AppTest() {
    private lateinit var a: MainActivity

    private fun open() { a = launch(R.id.tab_products) }
    private fun cat(vararg names: String) = names.forEach { db.insertCategory(CategoryModel(it, "#43A047")) }
    private fun prod(name: String, catId: Int) = db.insertProduct(ProductModel(0, name, catId))
    private fun rv() = a.findViewById<RecyclerView>(R.id.rv_product)
    private fun views() = (0 until rv().childCount).map { rv().getChildAt(it) }
    private fun rows() = views().map { (it.findViewById(R.id.tv_section_name) ?: it.findViewById<TextView>(R.id.tv_product_name)).text.toString() }
    private fun row(name: String) = views().first { it.findViewById<TextView>(R.id.tv_product_name)?.text.toString() == name }
    private fun empty() = texts(a.window.decorView, R.id.tv_empty)
    /**
     * Null once the product row is gone.
     */
    private fun stored(id: Int) = db.readProductById(id).run { if (moveToFirst()) getString(getColumnIndex("name")) to getInt(getColumnIndex("categoryId")) else null }
    private fun name() = dialog().findViewById<EditText>(R.id.et_product_name)
    private fun spin() = dialog().findViewById<Spinner>(R.id.spin_product_category)
    private fun pick(pos: Int) { spin().setSelection(pos); idle() }
    private fun error() = dialog().findViewById<TextView>(android.R.id.message).text.toString()
    private fun delete(name: String) { click(row(name).findViewById<View>(R.id.ib_product_delete)); press(AlertDialog.BUTTON_POSITIVE) }

    @Test
    fun groupsByCategoryNameWithNoCategoryLast() {
        open()
        assertEquals(listOf("No products"), empty())
        cat("Veg", "Dairy", "Empty")
        prod("Bread", -1); prod("Carrot", 1); prod("Milk", 2)
        open()
        // The tab is opened again to see the seeded rows: DAIRY sorts before VEG, Empty has no
        // products and so no header, and No category comes last.
        assertEquals(listOf("DAIRY", "Milk", "VEG", "Carrot", "No category", "Bread"), rows())
        assertEquals(emptyList<String>(), empty())
    }

    @Test
    fun searchesBySubstring() {
        cat("Fruit", "Dairy")
        prod("Pineapple", 1); prod("Milk", 2); prod("Bread", -1); prod("Apple", 1)
        open()
        val sv = a.findViewById<SearchView>(R.id.sv_category)
        sv.setQuery("e", false); idle()
        // Query "e" drops Milk and with it the DAIRY header; within FRUIT the matches come in name
        // order.
        assertEquals(listOf("FRUIT", "Apple", "Pineapple", "No category", "Bread"), rows())
        sv.setQuery("xyz", false); idle()
        // With no match not even headers remain, only the placeholder.
        assertEquals(emptyList<String>(), rows())
        assertEquals(listOf("No products"), empty())
        sv.setQuery("", false); idle()
        assertEquals(listOf("DAIRY", "Milk", "FRUIT", "Pineapple", "Apple", "No category", "Bread"), rows())
    }

    @Test
    fun createsProductInChosenCategory() {
        cat("Fruit", "Dairy")
        open()
        click(a.findViewById(R.id.fab_product))
        // The spinner starts with No category, then categories by name, so position 2 is Fruit,
        // stored as category id 1.
        assertEquals(listOf("No category", "Dairy", "Fruit"), (0 until spin().count).map { spin().getItemAtPosition(it) })
        name().setText("Apple"); pick(2)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Apple" to 1, stored(1))
        assertEquals(listOf("FRUIT", "Apple"), rows())
        click(a.findViewById(R.id.fab_product))
        press(AlertDialog.BUTTON_POSITIVE)
        // A blank name shows the error in the dialog and stores nothing.
        assertEquals("Please enter a name", error())
        assertEquals(1, db.readAllProducts().count)
    }

    @Test
    fun editsNameAndCategory() {
        cat("Fruit", "Dairy")
        prod("Aple", 2); prod("Milk", 2)
        open()
        click(row("Aple"))
        assertEquals("Aple", name().text.toString())
        // The edit dialog preselects the product's current category.
        assertEquals("Dairy", spin().selectedItem)
        name().setText("Apple"); pick(2)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Apple" to 1, stored(1))
        assertEquals(listOf("DAIRY", "Milk", "FRUIT", "Apple"), rows())
        click(row("Milk"))
        name().setText("")
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Please enter a name", error())
        // A failed save leaves Milk as stored.
        assertEquals("Milk" to 2, stored(2))
    }

    @Test
    fun deletesProductEverywhere() {
        db.insertShopList(ShopListModel("Weekend")); db.insertShopList(ShopListModel("Party"))
        cat("Dairy")
        prod("Bread", -1); prod("Milk", 1)
        // List 1 holds Bread and Milk, list 2 only Bread (product 1).
        db.insertListProd(ListProdModel(1, 1, 0)); db.insertListProd(ListProdModel(1, 2, 0)); db.insertListProd(ListProdModel(2, 1, 0))
        open()
        delete("Bread")
        assertEquals(listOf("DAIRY", "Milk"), rows())
        assertEquals(null, stored(1))
        assertEquals(1, db.readListProdByList(1).count)
        // Deleting Bread removes it from the products table and from every list that held it.
        assertEquals(0, db.readListProdByList(2).count)
    }

    @Test
    fun headerStaysUntilItsLastProductGoes() {
        cat("Dairy", "Fruit")
        prod("Milk", 1); prod("Cheese", 1); prod("Apple", 2)
        open()
        delete("Cheese")
        assertEquals(listOf("DAIRY", "Milk", "FRUIT", "Apple"), rows())
        delete("Milk")
        // A header stays while one product remains and goes with the last.
        assertEquals(listOf("FRUIT", "Apple"), rows())
    }
}
