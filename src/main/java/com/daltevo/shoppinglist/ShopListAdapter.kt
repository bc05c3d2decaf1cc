/*
 * Shows one expandable card per row of a shopping-list cursor; each card holds a nested
 * RecyclerView with the list's products grouped under category headers, plus a count of unchecked
 * products. Binding reads a list's products through getProductsByList, which also sets the shared
 * productsMissing field, so that field is reset before the call and read right after it.
 * updateDataSet turns the products into "C,<categoryId>" and "P,<productId>" strings, categories
 * ordered by name, for CardRecyclerAdapter. The card menu edits, shares or deletes a list;
 * deleting swaps in a freshly read cursor and closes the old one.
 */
package com.daltevo.shoppinglist

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.app.AlertDialog
import kotlinx.android.synthetic.main.item_shop_list.view.*

class ShopListAdapter(val context: Context, private var shopLists: Cursor, private val tvEmpty: TextView): RecyclerView.Adapter<ShopListAdapter.ViewHolder>() {

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val rvList = view.rv_shop_list!!
        val layout = view.cl_list!!
        val tvTitle = view.tv_shop_list_title!!
        val tvMissingProduct = view.tv_item_missing!!
        val btExpand = view.background_expand!!
        val ivIndicator = view.iv_indicator_expand!!
        val ivMenu = view.iv_card_menu!!
        val clBody = view.cl_cardview_body!!
        val divisor = view.divisor2!!
    }

    // Unchecked-product count of the list last read by getProductsByList, or -1 when that list
    // yielded no products; it is shared by all cards, so it only holds for the card being bound
    // right after that call.
    var productsMissing = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShopListAdapter.ViewHolder {
        val viewHolder = ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_shop_list, parent, false))
        return viewHolder
    }

    override fun getItemCount(): Int {
        return shopLists.count
    }

    // The fragment puts a new adapter in this one's place on each search and resume, so the
    // cursor is closed then.
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        shopLists.close()
    }

    override fun onBindViewHolder(holder: ShopListAdapter.ViewHolder, position: Int) {
        holder.apply {
            shopLists.moveToPosition(position)
            val shopListName = shopLists.getString(shopLists.getColumnIndex("name"))
            tvTitle.text = shopListName
            // Copied out for the listeners, since the cursor will have moved to other rows by
            // click time.
            val listId = shopLists.getInt(shopLists.getColumnIndex("id"))
            itemView.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    goToEditShopList(listId)
                }
            })
            // getProductsByList only increments this field, so it must start at zero for each
            // card.
            productsMissing = 0
            val listData = getProductsByList(listId)
            // Gets -1 here when the list has no products.
            tvMissingProduct.text = Utils.getMissingText(productsMissing, context)
            btExpand.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    if(layout.visibility == View.VISIBLE){
                        layout.visibility = View.GONE
                        divisor.visibility = View.GONE
                        ivIndicator.setImageResource(R.drawable.baseline_keyboard_arrow_down_black_24)
                    }else{
                        // The divider is shown only when the list has at least one product.
                        if(listData.size > 0) divisor.visibility = View.VISIBLE
                        layout.visibility = View.VISIBLE
                        ivIndicator.setImageResource(R.drawable.baseline_keyboard_arrow_up_black_24)
                    }
                }
            })
            ivMenu.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    // The popup gets the bind-time position and moves the cursor back to it for
                    // each action.
                    showPopupMenu(ivMenu, position)
                }
            })
            rvList.layoutManager = LinearLayoutManager(context)

            rvList.adapter = CardRecyclerAdapter(context, updateDataSet(listData), holder.tvMissingProduct, listId)
        }
    }

    // A first pass looks up each distinct categoryId once and caches its name, or the no-category
    // text when no row matches. A second pass emits a header per category in name order, each
    // followed by its products in list order. Example: products 7 (cat 2 "Fruit"), 9 (cat 5
    // "Dairy"), 4 (cat 2) give C,5 P,9 C,2 P,7 P,4.
    private fun updateDataSet(list: ArrayList<ProductModel>): ArrayList<String>{
        val cats = HashMap<Int, String>()
        val result = ArrayList<String>()

        for (model in list) {
            if(!cats.containsKey(model.categoryId)){
                val catCursor = DBHelper.getInstance(context).readCategoryById(model.categoryId)
                if(catCursor.moveToNext()){
                    cats[model.categoryId] = catCursor.getString(catCursor.getColumnIndex("name"))
                }else{
                    cats[model.categoryId] = context.getString(R.string.category_none)
                }
                catCursor.close()

            }
        }
        // toMap on the sorted pairs builds a LinkedHashMap, so the name order survives into the
        // loop below.
        val orderedCats = cats.toList().sortedBy { it.second }.toMap()
        for ((key, value) in orderedCats) {
            result.add("C,$key")
            for (model in list) {
                if(model.categoryId == key) result.add("P," + model.id)
            }
        }
        return result
    }

    //Method to show action menu for each card
    private fun showPopupMenu(view: View, position: Int){
        val popupMenu = PopupMenu(view.context, view)
        popupMenu.menuInflater.inflate(R.menu.menu_card, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener{
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                when(item!!.itemId){
                    R.id.menu_card_edit -> {
                        shopLists.moveToPosition(position)
                        goToEditShopList(shopLists.getInt(shopLists.getColumnIndex("id")))
                    }
                    R.id.menu_card_share -> {
                        shopLists.moveToPosition(position)
                        val listData = getProductsByList(shopLists.getInt(shopLists.getColumnIndex("id")))
                        // The shared text is the list name followed by one product name per line.
                        var message: String = shopLists.getString(shopLists.getColumnIndex("name")) + "\n"
                        for(data in listData){
                            message += data.name + "\n"
                        }
                        val shareIntent = Intent(Intent.ACTION_SEND)
                        shareIntent.type = "text/plain"
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message)
                        context.startActivity(Intent.createChooser(shareIntent, context.getText(R.string.shop_share)))
                    }
                    R.id.menu_card_delete ->{
                        val dialog = AlertDialog.Builder(context)
                            .setTitle(R.string.shop_delete)
                            .setMessage(R.string.shop_delete_text)
                            .setPositiveButton(R.string.delete){_, _ ->
                                shopLists.moveToPosition(position)
                                // After deleting, the old cursor is closed and replaced by a fresh
                                // read of all lists, so getItemCount and binding see the new rows
                                // once notifyDataSetChanged runs.
                                DBHelper.getInstance(context).deleteShopList(shopLists.getInt(shopLists.getColumnIndex("id")))
                                shopLists.close()
                                shopLists = DBHelper.getInstance(context).readAllShopLists()
                                notifyDataSetChanged()

                                // The new count drives the empty-state message in tvEmpty.
                                Utils.emptyReadMessage(shopLists.count, tvEmpty, context.getText(R.string.shop_empty).toString())
                            }.setNegativeButton(R.string.cancel){_, _ ->

                            }
                        dialog.show()
                    }
                }
                // Every item click reports as handled, including ids not matched above.
                return true
            }

        })
        popupMenu.show()
    }

    private fun goToEditShopList(listId: Int){
        val intent = Intent(context, CreateShopListActivity::class.java)
        // The list id goes as an Int extra under the key string from resources.
        intent.putExtra(context.getText(R.string.key_shop_list_id).toString(), listId)
        context.startActivity(intent)
    }

    // Walks the list-product rows, looks up each product by prodId and skips rows whose product
    // lookup comes back empty. Each kept row with prodCheck 0 adds one to productsMissing. The
    // products are returned sorted by categoryId, highest first.
    private fun getProductsByList(listId: Int): ArrayList<ProductModel>{
        val prodCursor = DBHelper.getInstance(context).readListProdByList(listId)
        val prodList = ArrayList<ProductModel>()

        while(prodCursor.moveToNext()){
            val product = DBHelper.getInstance(context).readProductById(prodCursor.getInt(prodCursor.getColumnIndex("prodId")))
            if(product.count > 0){
                product.moveToPosition(0)
                if(prodCursor.getInt(prodCursor.getColumnIndex("prodCheck")) == 0) productsMissing++
                val id = product.getInt(product.getColumnIndex("id"))
                val name = product.getString(product.getColumnIndex("name"))
                val category = product.getInt(product.getColumnIndex("categoryId"))
                prodList.add(ProductModel(id, name, category))
            }
            product.close()
        }
        prodCursor.close()
        // -1 marks a list with no readable products, distinct from a list whose products are all
        // checked.
        if(prodList.size == 0) productsMissing = -1
        return  ArrayList(prodList.sortedByDescending { it.categoryId })
    }
}
