/*
 * Shows every product and narrows the list by name as the user types in the action bar search
 * field. Each load or query change builds a new SearchableAdapter from a product cursor, passing
 * the shop list id read from the launching intent (-1 when absent). It also refreshes the empty
 * message from the cursor's row count. Leaving through back or the up arrow sets RESULT_CANCELED
 * with an empty intent and finishes.
 */
package com.daltevo.shoppinglist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

class SearchableActivity: AppCompatActivity() {
    /**
     * Holds the activity so the anonymous query listener can reach it as a Context.
     */
    val context: Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.searchable_activity)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = getText(R.string.shop_add_title)

        findViewById<RecyclerView>(R.id.rv_product).layoutManager = LinearLayoutManager(context)

        updateRecyclerView(DBHelper.getInstance(context).readAllProducts())
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)

        val searchView = menu!!.findItem(R.id.action_search).actionView as SearchView
        searchView.queryHint = getText(R.string.product_search_hint)

        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // An empty query is also sent to readProductByName here rather than reloading all
                // products.
                updateRecyclerView(DBHelper.getInstance(context).readProductByName(newText))
                return false
            }
        })

        return true
    }

    private fun updateRecyclerView(products: Cursor) {
        // The cursor is handed to the adapter and is not closed here.
        findViewById<RecyclerView>(R.id.rv_product).adapter = SearchableAdapter(context, products, intent.getIntExtra(getText(R.string.key_shop_list_id).toString(), -1))
        Utils.emptyReadMessage(products.count, findViewById<TextView>(R.id.tv_empty), getText(R.string.product_empty).toString())
    }

    /**
     * super is not called, so back always leaves through resultCanceled.
     */
    override fun onBackPressed() {
        resultCanceled()
    }

    private fun resultCanceled() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            android.R.id.home -> {
                resultCanceled()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
