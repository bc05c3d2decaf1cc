/*
 * Lists the categories stored by DBHelper in a RecyclerView, filters them by name as the search
 * text changes, and adds new ones through a dialog with a name field and a color grid. Every
 * reload goes through updateDataSet, which builds a new CategoryAdapter over the returned Cursor
 * and shows or hides the empty-list message. The selectedColor field is shared with
 * ColorGridAdapter: the grid writes it when a color is preset or tapped, and the dialog's create
 * button reads it. The fragment must be attached with its view created, since context and view are
 * unwrapped with !!.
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
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

class CategoryFragment : Fragment() {

    // Color selected on category dialog.
    var selectedColor = ""

    companion object {

        /**
         * Takes no arguments, so the fragment needs no Bundle setup.
         */
        fun newInstance(): CategoryFragment {
            return CategoryFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Passing false for attachToRoot leaves attaching the layout to the fragment manager.
        return inflater.inflate(R.layout.fragment_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Change data, matching the query.
        view.findViewById<SearchView>(R.id.sv_category).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            // Returning false keeps the SearchView's default submit handling, because filtering
            // already happens on each text change.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(query: String?): Boolean {

                // Clearing the box reloads the full list. A null query is not equal to "", so it
                // goes to the name search branch.
                if (query == "")
                // Fill RecyclerView with all categories.
                    updateDataSet(DBHelper.getInstance(context!!).readAllCategories())
                else
                // Fill RecyclerView with matching categories.
                    updateDataSet(DBHelper.getInstance(context!!).readCategoryByName(query))
                // Returning false leaves the change to the SearchView's default handling as well.
                return false
            }
        })

        // Configure searchview hint.
        view.findViewById<SearchView>(R.id.sv_category).queryHint =
            getText(R.string.category_search_hint)

        // Configure SearchView click to focus.
        view.findViewById<ImageView>(R.id.iv_search_icon).setOnClickListener(object : View.OnClickListener {
            // Clicking the icon next to the search box hands focus to the SearchView through
            // Utils.
            override fun onClick(v: View?) {
                Utils.searchViewFocus(
                    view.findViewById<SearchView>(R.id.sv_category),
                    context!!
                )
            }

        })

        // Configure RecyclerView scroll hide FAB.
        view.findViewById<RecyclerView>(R.id.rv_category).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // A positive dy means the list moved toward later rows, which hides the button.
                // The visibility checks stop hide or show from running again while the button is
                // already in that state.
                if (dy > 0 && view.findViewById<FloatingActionButton>(R.id.fab_category).visibility == View.VISIBLE)
                    view.findViewById<FloatingActionButton>(R.id.fab_category).hide()
                else if (dy < 0 && view.findViewById<FloatingActionButton>(R.id.fab_category).visibility != View.VISIBLE)
                    view.findViewById<FloatingActionButton>(R.id.fab_category).show()
            }
        })

        // The layout manager is set before updateDataSet attaches the first adapter.
        view.findViewById<RecyclerView>(R.id.rv_category).layoutManager =
            LinearLayoutManager(context)
        // Fill RecyclerView with all categories.
        updateDataSet(DBHelper.getInstance(context!!).readAllCategories())
        // Configure add new category button.
        view.findViewById<FloatingActionButton>(R.id.fab_category).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Dialog to create a new category with a color grid.
                    val builder = AlertDialog.Builder(context)
                    // This local view shadows the onViewCreated parameter, so inside the button
                    // listeners it refers to the dialog layout.
                    val view = layoutInflater.inflate(R.layout.dialog_category, null)
                    builder.setView(view)
                    // Passing "" as the current color means the grid's first color becomes the
                    // default selection, since ColorGridAdapter selects position 0 or a color
                    // equal to this string.
                    view.findViewById<GridView>(R.id.gv_color).adapter =
                        ColorGridAdapter(context!!, this@CategoryFragment, "")

                    builder.setPositiveButton(R.string.create,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // Check if edit text is inserted.
                                if (view.findViewById<EditText>(R.id.et_category_name).text.toString() != "") {
                                    // The name is stored in uppercase, so typing "milk" saves
                                    // "MILK". The color is whatever the grid last put in
                                    // selectedColor.
                                    DBHelper.getInstance(context!!).insertCategory(
                                        CategoryModel(
                                            view.findViewById<EditText>(R.id.et_category_name).text.toString()
                                                .toUpperCase(), selectedColor
                                        )
                                    )
                                    // Fill RecyclerView with all categories.
                                    updateDataSet(DBHelper.getInstance(context!!).readAllCategories())
                                } else {
                                    // An empty name inserts nothing. The dialog still closes,
                                    // because AlertDialog buttons dismiss it by default.
                                    Utils.showErrorDialog(
                                        context!!,
                                        getText(R.string.shop_valid_name).toString()
                                    )
                                }
                            }
                        })
                    builder.setNegativeButton(R.string.cancel,
                        object : DialogInterface.OnClickListener {
                            // Cancel inserts nothing and needs no other action.
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // User cancelled do nothing
                            }
                        })

                    // Each tap on the button builds a new dialog and a new color grid.
                    builder.show()
                }
            })
    }

    fun getEmptyTextView(): TextView {
        // Throws if it is called before the view exists or after it is destroyed.
        return view!!.findViewById<TextView>(R.id.tv_empty)
    }

    /**
     * Each call replaces the RecyclerView adapter with a new one over cursor c, rather than
     * changing the existing adapter's data.
     */
    fun updateDataSet(c: Cursor) {

        // The fragment is passed to CategoryAdapter as well.
        view!!.findViewById<RecyclerView>(R.id.rv_category).adapter =
            CategoryAdapter(c, context!!, this)

        // Show empty list message.
        Utils.emptyReadMessage(
            c.count,
            view!!.findViewById<TextView>(R.id.tv_empty),
            getText(R.string.category_empty).toString()
        )
    }
}
