/*
 * Lists products grouped under category header rows and lets the user add new products.
 * updateDataSet reads all categories, sorts them by name, and emits a header followed by product
 * ids for each non-empty category, then adds the uncategorised products. updateDataSetSearch
 * builds the same kind of list from a name-search cursor. Both hand the list to a new
 * ProductAdapter and refresh the empty message. The floating button opens a creation dialog whose
 * spinner, through onItemSelected, stores the chosen category in categoryId; the Create button
 * reads that value when inserting and then reloads the list.
 */
package com.daltevo.shoppinglist

import android.app.AlertDialog
import android.content.DialogInterface
import android.database.Cursor
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

class ProductFragment : Fragment(), AdapterView.OnItemSelectedListener {
    /**
     * Category given to the next product created from the dialog. It is written by onItemSelected,
     * starts as Utils.NO_CATEGORY_ID and keeps its last value between dialogs.
     */
    private var categoryId = Utils.NO_CATEGORY_ID

    companion object {
        fun newInstance() : ProductFragment = ProductFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_product, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        getView()!!.findViewById<SearchView>(R.id.sv_category).setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Every text change rebuilds the list: an empty query restores the full grouped
                // list, and any other text shows the name-search result. Returning false leaves
                // the default handling to the SearchView.
                if (newText == "")
                    updateDataSet()
                else
                    updateDataSetSearch(DBHelper.getInstance(context!!).readProductByName(newText))
                return false
            }
        })

        getView()!!.findViewById<SearchView>(R.id.sv_category).queryHint = getText(R.string.product_search_hint)

        getView()!!.findViewById<ImageView>(R.id.iv_search_icon).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                Utils.searchViewFocus(getView()!!.findViewById<SearchView>(R.id.sv_category), context!!)
            }
        })

        getView()!!.findViewById<RecyclerView>(R.id.rv_product).addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Scrolling down (positive dy) hides a visible button and scrolling up shows a
                // hidden one; the visibility checks avoid repeated hide or show calls.
                if (dy > 0 && getView()!!.findViewById<FloatingActionButton>(R.id.fab_product).visibility == View.VISIBLE)
                    getView()!!.findViewById<FloatingActionButton>(R.id.fab_product).hide()
                else if (dy < 0 && getView()!!.findViewById<FloatingActionButton>(R.id.fab_product).visibility != View.VISIBLE)
                    getView()!!.findViewById<FloatingActionButton>(R.id.fab_product).show()
            }
        })

        getView()!!.findViewById<FloatingActionButton>(R.id.fab_product).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val dialog = AlertDialog.Builder(context)
                val dialogView = layoutInflater.inflate(R.layout.dialog_product, null)
                dialog.setView(dialogView)

                val spinnerProduct = dialogView.findViewById<Spinner>(R.id.spin_product_category)
                // The fragment itself receives spinner selections, so categoryId follows the
                // choice made in this dialog.
                spinnerProduct.onItemSelectedListener = this@ProductFragment

                val adapterProduct = ArrayAdapter(context, android.R.layout.simple_list_item_1, Utils.getCategoriesList(context!!))
                adapterProduct.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinnerProduct.adapter = adapterProduct

                dialog.setPositiveButton(R.string.create, object: DialogInterface.OnClickListener {
                    override fun onClick(dialoginterface: DialogInterface?, i: Int) {
                        // A blank name shows an error and inserts nothing; the list is reloaded
                        // only after an insert.
                        if (dialogView.findViewById<EditText>(R.id.et_product_name).text.toString() == "")
                            Utils.showErrorDialog(context!!, getText(R.string.shop_valid_name).toString())
                        else {
                            // Id 0 is passed together with the typed name and the stored
                            // categoryId.
                            val product = ProductModel(0, dialogView.findViewById<EditText>(R.id.et_product_name).text.toString(), categoryId)
                            DBHelper.getInstance(context!!).insertProduct(product)
                            updateDataSet()
                        }
                    }
                })
                dialog.setNegativeButton(R.string.cancel, object: DialogInterface.OnClickListener {
                    override fun onClick(dialoginterface: DialogInterface?, i: Int) {}
                })
                dialog.show()
            }
        })

        view.findViewById<RecyclerView>(R.id.rv_product).layoutManager = LinearLayoutManager(context)

        updateDataSet()
    }

    /**
     * Entries are strings in display order: "C,<categoryId>" for a header row and "P,<productId>"
     * for a product row.
     */
    fun updateDataSetSearch(productCursor: Cursor) {
        val dataResult = arrayListOf<String>()

        while (productCursor.moveToNext()) {
            val categoryId = productCursor.getInt(productCursor.getColumnIndex("categoryId"))

            // A header is added the first time its category appears in the cursor. Rows (id 5, cat
            // 2), (id 7, cat 2), (id 9, cat 4) give C,2 P,5 P,7 C,4 P,9.
            if (!dataResult.contains("C,$categoryId"))
                dataResult.add("C,$categoryId")

            val productId = productCursor.getInt(productCursor.getColumnIndex("id"))
            dataResult.add("P,$productId")
        }

        view!!.findViewById<RecyclerView>(R.id.rv_product).adapter = ProductAdapter(dataResult, context!!, view!!.findViewById<TextView>(R.id.tv_empty))
        // Passes the cursor row count, not the list size with headers, to Utils.emptyReadMessage.
        // The cursor is closed only after its count has been read.
        Utils.emptyReadMessage(productCursor.count, view!!.findViewById<TextView>(R.id.tv_empty), getText(R.string.product_empty).toString())
        productCursor.close()
    }

    /**
     * Rebuilds the full list in the same "C,"/"P," format as updateDataSetSearch, with category
     * blocks ordered by category name.
     */
    fun updateDataSet() {
        val categoriesData = DBHelper.getInstance(context!!).readAllCategories()
        val categories = hashMapOf<Int, String>()
        while (categoriesData.moveToNext()) {
            val id = categoriesData.getInt(categoriesData.getColumnIndex("id"))
            val name = categoriesData.getString(categoriesData.getColumnIndex("name"))
            categories[id] = name
        }
        categoriesData.close()

        // Sorting the id-to-name pairs by name and rebuilding a map keeps that order. For example,
        // {3 "Fruit", 1 "Bakery"} becomes Bakery(1) then Fruit(3). Rows sharing an id collapse to
        // the last name read.
        val sortedCategories = categories.toList().sortedBy { (_, name) -> name}.toMap()
        val dataResult = arrayListOf<String>()
        for ((categoryId, _) in sortedCategories) {
            val productsData = DBHelper.getInstance(context!!).readProductByCategory(categoryId)

            // A category with no products gets no header row.
            if (productsData.count > 0)
                dataResult.add("C,$categoryId")

            while (productsData.moveToNext()) {
                val productId = productsData.getInt(productsData.getColumnIndex("id"))
                dataResult.add("P,$productId")
            }
            productsData.close()
        }

        // Adicionar produtos sem categoria
        val allProductsData = DBHelper.getInstance(context!!).readAllProducts()
        // The whole product table is scanned, keeping only products whose categoryId equals
        // Utils.NO_CATEGORY_ID. Their single header is added before the first such product, so
        // this block ends the list.
        while (allProductsData.moveToNext()) {
            val categoryId = allProductsData.getInt(allProductsData.getColumnIndex("categoryId"))
            if (categoryId == Utils.NO_CATEGORY_ID) {
                if (!dataResult.contains("C,$categoryId"))
                    dataResult.add("C,$categoryId")

                val productId = allProductsData.getInt(allProductsData.getColumnIndex("id"))
                dataResult.add("P,$productId")
            }
        }
        allProductsData.close()

        view!!.findViewById<RecyclerView>(R.id.rv_product).adapter = ProductAdapter(dataResult, context!!, view!!.findViewById<TextView>(R.id.tv_empty))
        // The size here includes header rows, but a header is only ever added with at least one
        // product, so zero still means no products.
        Utils.emptyReadMessage(dataResult.size, view!!.findViewById<TextView>(R.id.tv_empty), getText(R.string.product_empty).toString())
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * Spinner position 0 means no category. A position n > 0 is read as row n - 1 of
     * readAllCategories, so the spinner list must hold one leading entry followed by the
     * categories in that cursor's order. use closes the cursor once the id is read.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        categoryId = if (position > 0)
            DBHelper.getInstance(context!!).readAllCategories().apply {
                moveToPosition(position - 1)
            }.use {
                it.getInt(it.getColumnIndex("id"))
            }
        else
            Utils.NO_CATEGORY_ID
    }
}
