/*
 * Edits a shopping list's name and products in memory and writes them to the database only when
 * the user confirms on leaving. When an id extra is passed, onCreate loads the list name and its
 * linked products. Deletes from the adapter and picks returned by SearchableActivity change
 * `products` and `removedProducts` and set `changesMade`. After each change, a new adapter is
 * built over a sorted copy of the list. Both Back and the home button go through saveChanges,
 * which finishes at once if nothing changed and otherwise asks whether to save or discard.
 */
package com.daltevo.shoppinglist

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import kotlinx.android.synthetic.main.activity_create_shop_list.*

class CreateShopListActivity : AppCompatActivity() {

    // Stays -1 when the intent carries no list id, and onCreate then loads nothing and attaches no
    // name watcher.
    var id = -1

    private var products = ArrayList<ProductModel>()
    // Holds products deleted in this session until save, when their links are dropped; it is not
    // cleared, so it can hold the same product more than once.
    private var removedProducts = ArrayList<ProductModel>()

    // Only changeBackIcon sets this, and saveChanges reads it to choose between the dialog and an
    // immediate finish.
    private var changesMade = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_shop_list)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        id = intent.getIntExtra(getText(R.string.key_shop_list_id).toString(), -1)

        rv_shop_list_product.layoutManager = LinearLayoutManager(this)

        if (id != -1) {
            val cursor = DBHelper.getInstance(this).readShopListById(id)

            // The code assumes the list row exists; the cursor is read without checking the result
            // of moveToFirst.
            cursor.moveToFirst()
            et_list_name.setText(cursor.getString(cursor.getColumnIndex("name")))
            et_list_name.clearFocus()

            // The watcher is added after setText, so loading the stored name does not count as an
            // edit.
            et_list_name.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    changeBackIcon()
                }
                override fun afterTextChanged(s: Editable?) {}
            })

            supportActionBar!!.title = "" + getText(R.string.edit) + " " + cursor.getString(cursor.getColumnIndex("name"))
            cursor.close()

            setupInitialDataSet()
            updateRecyclerView()
        }
    }

    // Only the first entry with this id is removed, and the loop breaks at once because changing
    // `products` while iterating over it would fail. The back icon changes even if no entry
    // matched.
    fun removeProduct(id: Int){
        for (prod in products) {
            if (prod.id == id) {
                products.remove(prod)
                removedProducts.add(prod)
                break
            }
        }
        changeBackIcon()
        updateRecyclerView()
    }

    // The check icon shows that leaving will offer to save.
    private fun changeBackIcon(){
        changesMade = true
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.baseline_check_white_24)
    }

    // Each link row for this list is looked up in the products table, and links whose product no
    // longer exists are skipped.
    private fun setupInitialDataSet(){
        val prodCursor = DBHelper.getInstance(this).readListProdByList(id)
        while(prodCursor.moveToNext()){
            val productCursor = DBHelper.getInstance(this).readProductById(prodCursor.getInt(prodCursor.getColumnIndex("prodId")))
            if(productCursor.count > 0){
                productCursor.moveToPosition(0)
                products.add(ProductModel(productCursor.getInt(productCursor.getColumnIndex("id")), productCursor.getString(productCursor.getColumnIndex("name")),
                        productCursor.getInt(productCursor.getColumnIndex("categoryId"))))
            }
            productCursor.close()
        }
        prodCursor.close()
    }

    private fun updateRecyclerView() {
        // Sorts by category id, then by name: (2,Milk),(1,Soap),(1,Bread) becomes
        // (1,Bread),(1,Soap),(2,Milk). The adapter gets its own copy, so it is replaced after each
        // change.
        rv_shop_list_product.adapter = CreateShopListAdapter(this, id, ArrayList(products.sortedWith(compareBy({ it.categoryId }, { it.name }))))
        Utils.emptyReadMessage(products.size, tv_shop_empty, getText(R.string.product_empty).toString())
    }

    // Refreshes the rows when the user returns to this screen from another activity.
    override fun onRestart() {
        super.onRestart()
        updateRecyclerView()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_shop_list, menu)
        return true
    }

    private fun saveChanges(){
        if(changesMade) {
            // An empty name blocks saving: an error dialog is shown and the screen stays open.
            if(et_list_name.text.toString() != "") {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(R.string.shop_save)
                builder.setMessage(R.string.shop_save_text)

                builder.setPositiveButton(R.string.save, { _: DialogInterface, _: Int ->
                    DBHelper.getInstance(this).updateShopList(et_list_name.text.toString(), id)
                    for (product in products) {
                        // A link is inserted only if none exists yet, so products that were
                        // already saved, or added twice, are not linked again.
                        if (DBHelper.getInstance(this).readListProd(id, product.id).use { it.count } == 0){
                            DBHelper.getInstance(this).insertListProd(ListProdModel(id, product.id, 0))
                        }
                    }
                    // A removed product that is still on the list, as one of two copies, keeps its
                    // link.
                    for (product in removedProducts) {
                        if (products.none { it.id == product.id }) DBHelper.getInstance(this).deleteListProd(id, product.id)
                    }
                    // The screen closes only after all the writes.
                    finish()
                })
                builder.setNegativeButton(R.string.discard, { _: DialogInterface, _: Int ->
                    finish()
                })

                builder.show()
            } else {
                Utils.showErrorDialog(this, getText(R.string.shop_valid_name).toString())
            }
        } else {
            finish()
        }
    }

    // super is not called; the screen closes only through finish in saveChanges.
    override fun onBackPressed() {
        saveChanges()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            android.R.id.home -> {
                saveChanges()
                true
            }
            R.id.menu_add_product -> {
                val i = Intent(this, SearchableActivity::class.java)
                i.putExtra(getText(R.string.key_shop_list_id).toString(), id)
                // The chosen product comes back in onActivityResult under the same request code.
                startActivityForResult(i, Utils.REQUEST_CODE)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Utils.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The product id arrives as a String extra and is parsed with toInt.
                val prodId = data!!.getStringExtra(getText(R.string.key_product_id).toString())
                val prodCursor = DBHelper.getInstance(this).readProductById(prodId.toInt())
                prodCursor.moveToFirst()
                // Nothing checks for duplicates, so picking a product already on the list adds a
                // second entry.
                products.add(ProductModel(prodCursor.getInt(prodCursor.getColumnIndex("id")),
                        prodCursor.getString(prodCursor.getColumnIndex("name")), prodCursor.getInt(prodCursor.getColumnIndex("categoryId"))))
                prodCursor.close()
                updateRecyclerView()
                changeBackIcon()
            }
        }
    }
}
