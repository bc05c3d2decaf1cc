package com.daltevo.shoppinglist

import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

/**
 * Shows a sorted snapshot of products as rows that hold the name, a colour tag taken from the
 * product's category, and a delete button. The delete button calls back into the activity, so
 * `context` must be a CreateShopListActivity. The activity then replaces this adapter, so the list
 * is never changed here.
 */
class CreateShopListAdapter(
        val context: Context,
        val id: Int,
        private var products: ArrayList<ProductModel>): RecyclerView.Adapter<CreateShopListAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvName.text = products[position].name

        // The category row is queried on every bind; if no row exists, the fallback colour is
        // used. parseColor takes a stored string such as "#FF0000".
        val cursor = DBHelper.getInstance(context).readCategoryById(products[position].categoryId)
        if(cursor.moveToNext()){
            holder.tag.setBackgroundColor(Color.parseColor(cursor.getString(cursor.getColumnIndex("color"))))
        } else {
            holder.tag.setBackgroundColor(ContextCompat.getColor(context, R.color.colorNoCategoryProduct))
        }
        cursor.close()

        // The position is captured at bind time, which stays valid because each removal replaces
        // the adapter.
        holder.ibDelete.setOnClickListener {
            (context as CreateShopListActivity).removeProduct(products[position].id)
        }
    }

    override fun getItemCount(): Int {
        return products.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_product, parent, false)

        return ViewHolder(v)
    }

    /**
     * Looks up the row's views once per inflated layout so binding can reuse them.
     */
    class ViewHolder(v: View): RecyclerView.ViewHolder(v) {
        val tvName: TextView = v.findViewById(R.id.tv_product_name)
        val ibDelete: ImageButton = v.findViewById(R.id.ib_product_delete)
        val tag: TextView = v.findViewById(R.id.tv_tag)
    }
}
