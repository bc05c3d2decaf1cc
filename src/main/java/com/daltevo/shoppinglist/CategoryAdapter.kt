/*
 * Lists categories from a cursor this adapter owns, striping the rows and showing each name in
 * upper case, tinted with its colour. Tapping a row opens a dialog to rename and recolour it; the
 * chosen colour is read from frag.selectedColor. The delete button asks for confirmation first.
 * After an update or delete, the old cursor is closed, all categories are queried again and the
 * list is redrawn.
 */
package com.daltevo.shoppinglist

import android.app.AlertDialog
import android.content.Context
import android.database.Cursor
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView

class CategoryAdapter(private var cursor: Cursor?, private val context: Context, private val frag: CategoryFragment): RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Every row shares one cursor, so it must be moved to this position before any column is
        // read.
        cursor!!.moveToPosition(position)

        // Even positions get the colorBg1 stripe, so rows alternate.
        if (position%2 == 0) {
            holder.cLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBg1))
        } else {
            // A recycled row may still have the stripe, so odd rows clear it.
            holder.cLayout.background = null
        }

        holder.tvCategoryName.text = cursor!!.getString(cursor!!.getColumnIndex(DBHelper.CATEGORY_NAME)).toUpperCase()
        holder.tvCategoryName.setTextColor(Color.parseColor(cursor!!.getString(cursor!!.getColumnIndex(DBHelper.CATEGORY_COLOR))))

        holder.itemView.setOnClickListener {

            //Show a dialog for updating category
            cursor!!.moveToPosition(position)

            val builder = AlertDialog.Builder(this.context)

            val view = LayoutInflater.from(this.context).inflate(R.layout.dialog_category, null)
            builder.setView(view)

            //Set a title for the dialog
            val tvTitle = view.findViewById<TextView>(R.id.tv_category_title)
            tvTitle.text = context.getText(R.string.category_update)

            //Set the name and color of the category
            view.findViewById<EditText>(R.id.et_category_name).setText(cursor!!.getString(cursor!!.getColumnIndex(DBHelper.CATEGORY_NAME)))

            // The update below takes its colour from frag.selectedColor rather than from this grid
            // adapter.
            view.findViewById<GridView>(R.id.gv_color).adapter = ColorGridAdapter(context, frag, cursor!!.getString(cursor!!.getColumnIndex(DBHelper.CATEGORY_COLOR)))

            //Update button
            builder.setPositiveButton(R.string.update) { _, _ ->

                if (view.findViewById<EditText>(R.id.et_category_name).text.toString() != "") {
                    DBHelper.getInstance(context).updateCategory(view.findViewById<EditText>(R.id.et_category_name).text.toString().toUpperCase(),
                            cursor!!.getInt(cursor!!.getColumnIndex("id")), frag.selectedColor)
                    // The old cursor is closed before being replaced, and notifyDataSetChanged
                    // makes every row rebind against the new one.
                    cursor!!.close()
                    cursor = DBHelper.getInstance(context).readAllCategories()
                    notifyDataSetChanged()

                }else {
                    Utils.showErrorDialog(context, context.getText(R.string.shop_valid_name).toString())
                }
            }

            //Cancel button
            builder.setNegativeButton(R.string.cancel) { _, _ -> }
            builder.show()
        }

        // Set the color tag of the category
        holder.tag.setBackgroundColor(Color.parseColor(cursor!!.getString(cursor!!.getColumnIndex(DBHelper.CATEGORY_COLOR))))

        // Remove a category
        val id = cursor!!.getInt(cursor!!.getColumnIndex("id"))
        holder.ibDeleteCategory.setOnClickListener {

            val builder = AlertDialog.Builder(context)

            builder.setTitle(R.string.category_delete)
            builder.setMessage(R.string.category_delete_text)

            builder.setPositiveButton(R.string.delete) { _, _ ->
                DBHelper.getInstance(context).deleteCategory(id)
                cursor!!.close()
                cursor = DBHelper.getInstance(context).readAllCategories()
                notifyDataSetChanged()
                // Uses the new row count, so deleting the last category shows the category_empty
                // message.
                Utils.emptyReadMessage(cursor!!.count, frag.getEmptyTextView(), context.getText(R.string.category_empty).toString())
            }
            builder.setNegativeButton(R.string.cancel) { _, _ -> }
            builder.show()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryAdapter.ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.item_category, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The row count comes straight from the cursor, which must not be null here.
        return cursor!!.count
    }

    // The fragment puts a new adapter in this one's place on each search and insert, so the
    // cursor is closed then.
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        cursor!!.close()
    }

    /**
     * Looks up all four views once per inflated row, so binding only sets their contents.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val tvCategoryName: TextView = view.findViewById(R.id.tv_category_name)
        val ibDeleteCategory: ImageButton = view.findViewById(R.id.ib_category_delete)
        val tag: TextView = view.findViewById(R.id.tv_tag_category)
        val cLayout: ConstraintLayout = view.findViewById(R.id.cl_category)
    }
}
