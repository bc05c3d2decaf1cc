/*
 * Shows one shopping list as rows of products and category section headers, built from entry
 * strings whose first comma-separated part is "P" for a product and anything else for a section,
 * with an id in the second part. Product rows read their name, category colour and checked state
 * through DBHelper. Tapping a product writes the new state back and updates the unchecked count
 * shown in tvMissingProduct. getItemViewType returns a layout resource id, which
 * onCreateViewHolder inflates and ViewHolder uses to pick which views to look up.
 * productsNotChecked is shared by binding and the click handlers.
 */
package com.daltevo.shoppinglist

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

class CardRecyclerAdapter(val context: Context, private val products: ArrayList<String>, private val tvMissingProduct: TextView, private val listId: Int): RecyclerView.Adapter<CardRecyclerAdapter.ViewHolder>(){

    /**
     * This starts at the number of all entries, section headers included. The first binding of
     * each position then subtracts each section header and each checked product, so the text
     * shows how many products are still unchecked.
     */
    var productsNotChecked: Int = products.size
    // Positions already counted, so that binding a row again does not subtract it twice.
    private val counted = HashSet<Int>()

    override fun onBindViewHolder(holder: CardRecyclerAdapter.ViewHolder, position: Int) {

        val entry = products[position]
        // HashSet.add returns true only the first time a position is seen, so rebinding a row
        // after scrolling leaves the counter alone.
        val firstBind = counted.add(position)

        // For example "P,12" gives ["P", "12"], a product with id 12; any other prefix treats
        // parts[1] as a category id.
        val parts = entry.split(",")

        if (parts[0] == "P") {

            //Get Product
            val cursor = DBHelper.getInstance(context).readProductById(parts[1].toInt())
            cursor.moveToFirst()
            holder.tvName.text = cursor.getString(cursor.getColumnIndex("name"))

            //Get category
            val categoryCursor = DBHelper.getInstance(context).readCategoryById(cursor.getInt(cursor.getColumnIndex("categoryId")))
            // On a fresh cursor moveToNext lands on the first row; it is false when the product's
            // categoryId matches no category, so the no-category colour is used.
            if (categoryCursor.moveToNext()) {
                holder.tvTag.setBackgroundColor(Color.parseColor(categoryCursor.getString(categoryCursor.getColumnIndex(DBHelper.CATEGORY_COLOR))))
            }else {
                holder.tvTag.setBackgroundColor(ContextCompat.getColor(context, R.color.colorNoCategoryProduct))
            }

            //Check/uncheck product
            val checkCursor = DBHelper.getInstance(context).readListProd(listId, parts[1].toInt())
            checkCursor.moveToFirst()
            // Both branches set the strike-through and the checkbox explicitly, because a recycled
            // holder may still show another row's state.
            if (checkCursor.getInt(checkCursor.getColumnIndex("prodCheck")) == 0) {
                holder.tvName.paintFlags = holder.tvName.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                holder.checkBox.isChecked = false
            }else {
                // With 5 entries of which 1 is a section and 1 a checked product, the count ends
                // at 5 - 1 - 1 = 3.
                if (firstBind) productsNotChecked--
                holder.tvName.paintFlags = holder.tvName.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                holder.checkBox.isChecked = true
            }
            cursor.close()
            categoryCursor.close()
            checkCursor.close()
            tvMissingProduct.text = Utils.getMissingText(productsNotChecked, context)

            //Click to check/uncheck
            holder.itemView.setOnClickListener {
                holder.checkBox.isChecked = !holder.checkBox.isChecked
                checkBoxAction(holder, parts[1].toInt())
            }
            holder.checkBox.setOnClickListener {
               checkBoxAction(holder, parts[1].toInt())
            }

        }else {
            // Section headers are not products, so each is taken out of the starting total once.
            if (firstBind) productsNotChecked--
            val cursor = DBHelper.getInstance(context).readCategoryById(parts[1].toInt())
            if (cursor.moveToNext()) {
                holder.tvName.text = cursor.getString(cursor.getColumnIndex(DBHelper.CATEGORY_NAME))
                holder.tvTag.setBackgroundColor(Color.parseColor(cursor.getString(cursor.getColumnIndex(DBHelper.CATEGORY_COLOR))))
                holder.tvName.setTextColor(Color.parseColor(cursor.getString(cursor.getColumnIndex(DBHelper.CATEGORY_COLOR))))
            } else {
                holder.tvName.text = context.getText(R.string.category_none)
                holder.tvTag.setBackgroundColor(ContextCompat.getColor(context, R.color.colorNoCategoryProduct))
                holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.colorNoCategoryText))
            }
            cursor.close()

        }
    }

    /**
     * Reads the already toggled checkbox, stores 1 or 0 for this product in this list, moves the
     * counter by one and refreshes the missing text.
     */
    private fun checkBoxAction(holder: ViewHolder, productId: Int) {
        // Update the product's checked state in the list
        if (holder.checkBox.isChecked) {
            DBHelper.getInstance(context).updateListProd(1, listId, productId)
            productsNotChecked--
            holder.tvName.paintFlags = holder.tvName.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            DBHelper.getInstance(context).updateListProd(0, listId, productId)
            holder.tvName.paintFlags = holder.tvName.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            productsNotChecked++
        }
        tvMissingProduct.text = Utils.getMissingText(productsNotChecked, context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardRecyclerAdapter.ViewHolder {
        // viewType is itself a layout id, so it is inflated directly.
        val view = LayoutInflater.from(context).inflate(viewType, parent, false)

        return ViewHolder(view, viewType)
    }

    override fun getItemCount(): Int {
        return products.size
    }

    /**
     * Only product rows set checkBox; section holders leave it uninitialised, and the section
     * branch of onBindViewHolder never reads it.
     */
    class ViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder(view) {
        lateinit var tvTag: TextView
        lateinit var tvName: TextView
        lateinit var checkBox: CheckBox

        init {

            if (viewType == R.layout.item_list_product) {
                tvTag = view.findViewById(R.id.tv_tag_list_prod)
                tvName = view.findViewById(R.id.tv_prod_shop_name)
                checkBox = view.findViewById(R.id.cb_shop_list)

            }else if (viewType == R.layout.item_section) {

                tvName = view.findViewById(R.id.tv_section_name)
                tvTag = view.findViewById(R.id.tv_tag_section)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Uses the same "P" prefix test as onBindViewHolder, so the inflated layout matches the
        // branch that binds it.
        return if (products[position].split(",")[0] == "P") R.layout.item_list_product else R.layout.item_section
    }
}
