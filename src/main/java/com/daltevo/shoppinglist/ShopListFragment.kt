package com.daltevo.shoppinglist

import android.app.AlertDialog
import android.content.DialogInterface
import android.database.Cursor
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

/**
 * Lists shopping lists read through DBHelper, filters them by name from the search field, and
 * creates new lists from the floating button's dialog.
 */
class ShopListFragment: Fragment(){

    companion object {
        /**
         * Takes no arguments, so no Bundle is attached.
         */
        fun newInstance() = ShopListFragment()
    }

    //fragment method to create fragment view
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //inflate layout
        return inflater.inflate(R.layout.fragment_shopping, container, false)
    }

    //fragment method invoked immediately after onCreateView
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        //setup listener in searchView
        getView()!!.findViewById<SearchView>(R.id.sv_category).setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            //invoked always when text is changed
            override fun onQueryTextChange(newText: String?): Boolean {
                //read shopping lists from database by name and invoke method for update dataset in recyclerView
                updateDataSet(DBHelper.getInstance(context!!).readShopListByName(newText))
                // Every keystroke runs a new database query and replaces the whole adapter with
                // one built on the new cursor.
                return false
            }
            //submit is not important for this search widget
            override fun onQueryTextSubmit(query: String?): Boolean = false
        })
        //set query hint for searchView
        val searchView = getView()!!.findViewById<SearchView>(R.id.sv_category)
        // The hint is set here in code rather than in the layout.
        searchView.queryHint = getText(R.string.shop_search_hint)

        //custom regulation of searchView focus
        getView()!!.findViewById<ImageView>(R.id.iv_search_icon).setOnClickListener(object : View.OnClickListener {
            // Tapping the icon focuses the search field and opens the keyboard at once.
            override fun onClick(view: View?) {
                //call method which sets focus on searchView and program will immediately open keyboard
                Utils.searchViewFocus(getView()!!.findViewById(R.id.sv_category), context!!)
            }
        })

        //set listener om shopping list recycler view...there will be scrolling
        getView()!!.findViewById<RecyclerView>(R.id.rv_shop_list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            //hide/show floating button when scrolling down/up
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // A positive dy means the list is scrolling down. The visibility check keeps hide
                // from being called on every scroll event while the button is already hidden.
                if (dy>0 && getView()!!.findViewById<FloatingActionButton>(R.id.fab_shop_list).visibility==View.VISIBLE) {
                    getView()!!.findViewById<FloatingActionButton>(R.id.fab_shop_list).hide()
                } else if(dy<0 && getView()!!.findViewById<FloatingActionButton>(R.id.fab_shop_list).visibility!=View.VISIBLE) {
                    // Checks for anything other than VISIBLE, so the button is shown again whether
                    // hide left it GONE or INVISIBLE.
                    getView()!!.findViewById<FloatingActionButton>(R.id.fab_shop_list).show()
                }
            }
        })

        //setup recycler view...
        val recyclerView = getView()!!.findViewById<RecyclerView>(R.id.rv_shop_list)
        //with linear layout in vertical direction...
        recyclerView.layoutManager = LinearLayoutManager(context)

        //set creation listener to floating button
        getView()!!.findViewById<FloatingActionButton>(R.id.fab_shop_list).setOnClickListener(object: View.OnClickListener {
            // A fresh dialog is built on every click, so the name field always starts empty.
            override fun onClick(view: View?) {
                //create alertDialog builder
                val builder = AlertDialog.Builder(context)
                //read dialog layout to view
                val dialogView = layoutInflater.inflate(R.layout.dialog_category, null)
                // The category dialog layout is reused here. Its color picker is hidden because a
                // shopping list only has a name.
                builder.setView(dialogView)
                //hide color selection, set dialog title and hint for the name
                dialogView.findViewById<TextView>(R.id.tv_select_color).visibility = View.GONE
                dialogView.findViewById<GridView>(R.id.gv_color).visibility = View.GONE
                dialogView.findViewById<TextView>(R.id.tv_category_title).text = getText(R.string.shop_create)
                dialogView.findViewById<TextInputLayout>(R.id.textInputLayout).hint = getText(R.string.shop_create_hint)
                //set positive button for insertion new record in database
                builder.setPositiveButton(R.string.create, DialogInterface.OnClickListener { _, _ ->
                    //read inputted text from editText
                    val text = dialogView.findViewById<EditText>(R.id.et_category_name)
                    // Only an exactly empty string is rejected, so a name made only of spaces is
                    // accepted.
                    if(text.text.toString()!="") {
                        //create data object for receiving data and inserted them to database
                        val shopList = ShopListModel(text.text.toString())
                        DBHelper.getInstance(context!!).insertShopList(shopList)
                        //lastly, read records from database and refresh view
                        val shopCursor = DBHelper.getInstance(context!!).readAllShopLists()
                        // Reloads every list, not the filtered set, so the list shows everything
                        // even if search text is still in the field.
                        updateDataSet(shopCursor)
                    } else {
                        // The create dialog has already closed at this point, so the typed input
                        // is gone and the user must reopen it.
                        Utils.showErrorDialog(context!!, getText(R.string.shop_valid_name).toString())
                    }
                } )
                //set negative listener for canceling process
                builder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener { _, _ -> })
                //finally, show dialog
                builder.show()
            }
        })
    }

    //when fragment is resumed, will update dataset from database
    override fun onResume() {
        super.onResume()
        // Also runs on first display, after onViewCreated, so the list is loaded here rather than
        // in onViewCreated.
        updateDataSet(DBHelper.getInstance(context!!).readAllShopLists())
    }

    //updating dataset in recycler view
    fun updateDataSet(cursor: Cursor) {
        //set adapter to RecyclerView
        getView()!!.findViewById<RecyclerView>(R.id.rv_shop_list).adapter = ShopListAdapter(context!!, cursor, getView()!!.findViewById(R.id.tv_empty))
        //make visible or invisible empty text view. If cursor is empty, show text view when data are not available.
        val rowsNumber = cursor.count
        // The same tv_empty view is also handed to the adapter. The message text is set whether or
        // not the view is shown.
        Utils.emptyReadMessage(rowsNumber, getView()!!.findViewById(R.id.tv_empty), getText(R.string.shop_empty).toString())
    }
}
