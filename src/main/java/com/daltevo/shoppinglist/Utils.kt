package com.daltevo.shoppinglist

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.support.v7.widget.SearchView
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

/**
 * Static helpers are kept in a companion object, so they are called as Utils.name.
 */
class Utils {
    companion object {
        /**
         * Also used by getMissingText as the marker for a shopping list with no items.
         */
        const val NO_CATEGORY_ID = -1
        const val REQUEST_CODE = 1

        fun getCategoriesList(context: Context): ArrayList<String> {
            val categoryList = ArrayList<String>()
            val categoryCursor: Cursor = DBHelper.getInstance(context).readAllCategories()
            //add to first array list item - no_category value
            categoryList.add(context.getText(R.string.category_none).toString())
            //adding all categories to array list
            while(categoryCursor.moveToNext()) {
                // The cursor must have a "name" column.
                categoryList.add(categoryCursor.getString(categoryCursor.getColumnIndex("name")))
            }
            categoryCursor.close()
            return categoryList
        }

        //method responsible for creating text about missing items
        fun getMissingText(n: Int, context: Context): String {
            // For example, -1 gives the empty text, 0 the clear text, 1 "1 " plus the singular
            // text, and 5 "5 " plus the plural text. Any other negative number falls into the
            // plural branch.
            return when(n) {
                //num of items equals NO_CATEGORY_ID, so shopping list is empty
                NO_CATEGORY_ID -> context.getText(R.string.shop_text_empty).toString()
                //shopping list is clear
                0 -> context.getText(R.string.shop_text_clear).toString()
                //one missing item and more missing items use different texts
                1 -> "$n ${context.getText(R.string.shop_text_missing_one)}"
                else -> "$n ${context.getText(R.string.shop_text_missing)}"
            }
        }

        //showing error dialog with given message
        fun showErrorDialog(context: Context, text: String) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.error)
            builder.setMessage(text)
            builder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { _, _ -> })
            // OK only dismisses the dialog.
            builder.show()
        }

        //regulation focus on search widget
        fun searchViewFocus(searchView: SearchView, context: Context) {
            //set focus on given widget
            searchView.requestFocus()
            //create input method manager service
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            //toggle shortly opening keyboard...this is somehow tricky way how to achieve that keyboard will automatically open after focus
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }

        //before displaying data to user, check if there are some to display
        fun emptyReadMessage(size: Int, text: TextView, message: String) {
            // INVISIBLE keeps the view's space in the layout, unlike GONE.
            if(size > 0) {
                //if records exists, make this text view invisible
                text.visibility = View.INVISIBLE
            } else {
                //show empty message when no records are available
                text.visibility = View.VISIBLE
            }
            text.text = message
        }
    }
}
