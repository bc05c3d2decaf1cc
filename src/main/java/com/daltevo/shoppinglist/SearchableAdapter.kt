/*
 * Shows each row of a product cursor as a name plus a colour tag from the product's category, and
 * turns a tap into the result of the hosting activity. The adapter owns the cursor: every row is
 * read by moving it to the bound position, and it is closed when the adapter leaves its
 * RecyclerView. A tap checks whether the product is already in the list given by id; only if it is
 * not does the activity finish with RESULT_OK and the product id as a string extra, otherwise it
 * finishes with RESULT_CANCELED.
 */
package com.daltevo.shoppinglist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.android.synthetic.main.item_searchable.view.*

class SearchableAdapter(
    val context: Context,
    private val cursor: Cursor,
    val id: Int
    ):
    RecyclerView.Adapter<SearchableAdapter.ViewHolder>(){

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val tvName = view.tv_product_search!!
        val tag = view.tv_tag_search!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchableAdapter.ViewHolder {
        val viewHolder = ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_searchable, parent, false))
        return viewHolder
    }

    override fun getItemCount(): Int {
        return cursor.count
    }

    // Each search puts a new adapter in this one's place, so its cursor is closed then.
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        cursor.close()
    }

    override fun onBindViewHolder(holder: SearchableAdapter.ViewHolder, position: Int) {
        holder.apply {
            // Every read below comes from the cursor's current row, so it must be moved to this
            // position first.
            cursor.moveToPosition(position)
            tvName.text = cursor.getString(cursor.getColumnIndex("name"))
            val catCursor = DBHelper.getInstance(context).readCategoryById(cursor.getInt(cursor.getColumnIndex("categoryId")))
            // When no category row matches the product's categoryId, the tag falls back to the
            // no-category colour.
            if(catCursor.moveToNext()){
                tag.setBackgroundColor(Color.parseColor(catCursor.getString(catCursor.getColumnIndex("color"))))
            }else{
                tag.setBackgroundColor(ContextCompat.getColor(context, R.color.colorNoCategoryProduct))
            }
            catCursor.close()
            // The id is copied out now because the shared cursor will sit on another row by the
            // time the click runs.
            val prodId = cursor.getInt(cursor.getColumnIndex("id"))
            itemView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    val resultIntent = Intent()
                    val checkProdCursor = DBHelper.getInstance(context).readListProd(id, prodId)
                    // An empty cursor means the product is not yet in list id, so it can be
                    // returned as the result.
                    if(checkProdCursor.count == 0){
                        resultIntent.putExtra(context.getText(R.string.key_product_id).toString(), prodId.toString())
                        (context as Activity).setResult(Activity.RESULT_OK, resultIntent)
                    }else{
                        (context as Activity).setResult(Activity.RESULT_CANCELED, resultIntent)
                    }
                    checkProdCursor.close()
                    (context as Activity).finish()
                }
            })
        }
    }
}
