/*
 * Shows a shopping list grouped by category in a RecyclerView, where each entry of products is a
 * key string, "C,<id>" for a category header or "P,<id>" for a product, and the rows themselves
 * are read from DBHelper on every bind. updateDataSet rebuilds the keys from the database and
 * refreshes the whole list. Tapping a product opens an edit dialog whose spinner reports back to
 * this adapter through onItemSelected, which stores the choice in newCategoryId until Update is
 * pressed. The delete button removes the product from the database and from products, dropping a
 * header left with no products.
 */
package com.daltevo.shoppinglist

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView

/**
 * tvEmpty gets the empty-list message after a delete; the products passed in are replaced on the
 * next updateDataSet.
 */
class ProductAdapter(var products: ArrayList<String>, val context: Context, val tvEmpty: TextView): RecyclerView.Adapter<ProductAdapter.ViewHolder>(), AdapterView.OnItemSelectedListener {

    /**
     * Holds whatever the edit dialog's spinner last reported, and the Update button writes it as
     * the product's category, so it is shared across dialogs.
     */
    var newCategoryId: Int = Utils.NO_CATEGORY_ID

    override fun getItemViewType(position: Int): Int {
        // The layout id itself serves as the view type, so onCreateViewHolder can inflate it
        // directly; any key not starting with "P" is treated as a header.
        return if(products[position].split(",")[0] == "P") R.layout.item_product else R.layout.item_section
    }

    override fun getItemCount(): Int {
        return products.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(viewType, parent, false)
        return ViewHolder(view, viewType)
    }

    // Entries are "C,<categoryId>" for section headers and "P,<productId>" for products
    fun updateDataSet() {
        // Category id to name; a repeated id keeps the last name read.
        val map = HashMap<Int, String>()
        val cursor = DBHelper.getInstance(context).readAllCategories()

        while(cursor.moveToNext()) {
            map.put(cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("name")))
        }
        cursor.close()

        // toMap keeps insertion order, so categories come out sorted by name, e.g. {3:"Fruit",
        // 1:"Dairy"} puts Dairy first.
        val sortedMap = map.toList().sortedBy { (_, value) -> value}.toMap()
        products = arrayListOf()

        for((mapKey, _) in sortedMap) {
            val cursorProducts = DBHelper.getInstance(context).readProductByCategory(mapKey)
            // A header is added only when the category has products, so empty categories never
            // appear.
            if(cursorProducts.count > 0) products.add("C,${mapKey}")

            while(cursorProducts.moveToNext()) {
                products.add("P,${cursorProducts.getInt(cursorProducts.getColumnIndex("id"))}")
            }
            cursorProducts.close()
        }

        // Products with no category go last, under a single NO_CATEGORY_ID header added just
        // before the first such product.
        val cursorNoCategory = DBHelper.getInstance(context).readAllProducts()

        while(cursorNoCategory.moveToNext()) {
            if(cursorNoCategory.getInt(cursorNoCategory.getColumnIndex("categoryId")) == Utils.NO_CATEGORY_ID) {
                if(!products.contains("C,${Utils.NO_CATEGORY_ID}")) products.add("C,${Utils.NO_CATEGORY_ID}")
                products.add("P,${cursorNoCategory.getInt(cursorNoCategory.getColumnIndex("id"))}")
            }
        }
        cursorNoCategory.close()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val data = products[position].split(",")

        if(holder.itemViewType == R.layout.item_product) {

            // Assumes the product still exists; the row is read before the listeners are set.
            val cursorProduct = DBHelper.getInstance(context).readProductById(data[1].toInt())
            cursorProduct.moveToFirst()
            // The listeners below use these values, read now so that the cursor can be closed.
            val productId = cursorProduct.getInt(cursorProduct.getColumnIndex("id"))
            val productName = cursorProduct.getString(cursorProduct.getColumnIndex("name"))
            val productCategoryId = cursorProduct.getInt(cursorProduct.getColumnIndex("categoryId"))
            // For NO_CATEGORY_ID or a missing category the cursor is empty, and the else branch
            // uses the no-category color.
            val cursorCategory = DBHelper.getInstance(context).readCategoryById(cursorProduct.getInt(cursorProduct.getColumnIndex("categoryId")))

            if (cursorCategory.moveToNext()) {
                // The stored color must be a string Color.parseColor accepts, such as "#FF0000".
                holder.tvTag.setBackgroundColor(Color.parseColor(cursorCategory.getString(cursorCategory.getColumnIndex("color"))))
            } else {
                holder.tvTag.setBackgroundColor(ContextCompat.getColor(context, R.color.colorNoCategoryProduct))
            }

            holder.tvProductName.text = cursorProduct.getString(cursorProduct.getColumnIndex("name"))
            cursorProduct.close()
            cursorCategory.close()

            holder.itemView.setOnClickListener {

                val builder = AlertDialog.Builder(context)
                val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_product, null)
                builder.setView(dialogView)
                dialogView.findViewById<TextView>(R.id.tv_product_title).text = context.getText(R.string.product_update)
                dialogView.findViewById<EditText>(R.id.et_product_name).setText(productName)

                val spinner = dialogView.findViewById<Spinner>(R.id.spin_product_category)
                // This adapter is the listener, so the selection lands in newCategoryId rather
                // than in the dialog.
                spinner.onItemSelectedListener = this
                // Spinner position 0 means no category; onItemSelected maps position n to row n-1
                // of readAllCategories, so this list must follow that order.
                val arrayAdapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, Utils.getCategoriesList(context))
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinner.adapter = arrayAdapter

                if (productCategoryId != Utils.NO_CATEGORY_ID) {
                    val cursor = DBHelper.getInstance(context)
                        .readCategoryById(productCategoryId)
                    cursor.moveToPosition(0)
                    val categoryText = cursor.getString(cursor.getColumnIndex("name"))
                    cursor.close()
                    // The category is matched by name; a name not in the list gives indexOf -1.
                    spinner.setSelection(Utils.getCategoriesList(context).indexOf(categoryText))
                }

                builder.setPositiveButton(R.string.update) { _, _ ->

                    if (dialogView.findViewById<EditText>(R.id.et_product_name).text.toString() != "") {
                        DBHelper.getInstance(context).updateProduct(
                            productId,
                            newCategoryId,
                            dialogView.findViewById<EditText>(R.id.et_product_name).text.toString()
                        )

                        // A full rebuild, since a category change can move the product under
                        // another header.
                        updateDataSet()

                    } else {
                        Utils.showErrorDialog(context, context.getText(R.string.shop_valid_name).toString())
                    }
                }
                builder.setNegativeButton(R.string.cancel) { _, _ ->

                }
                builder.show()
            }

            holder.ibDeleteProduct.setOnClickListener {

                val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)
                alertDialog.setTitle(R.string.product_delete)
                alertDialog.setMessage(R.string.product_delete_text)

                alertDialog.setPositiveButton(R.string.delete) { _, _ ->

                    DBHelper.getInstance(context).deleteProduct(productId)
                    // position is the adapter position captured when this row was bound.
                    products.removeAt(position)

                    // Drop the section header once its last product is gone
                    if(position > 0 && (position >= products.size || products[position].contains("C,"))) {
                        val previousEntry = products[position-1]
                        if(previousEntry.contains("C,")) {
                            products.removeAt(position-1)
                        }
                    }

                    notifyDataSetChanged()
                    // Shows or hides the empty message from the remaining entry count, headers
                    // included.
                    Utils.emptyReadMessage(products.size, tvEmpty, context.getText(R.string.product_empty).toString())

                }

                alertDialog.setNegativeButton(R.string.cancel) { _, _ ->

                }
                alertDialog.show()
            }
        } else if(holder.itemViewType == R.layout.item_section) {
            // An id with no category row, such as NO_CATEGORY_ID, is shown as the no-category
            // header.
            val cursorCategory = DBHelper.getInstance(context).readCategoryById(data[1].toInt())

            if (cursorCategory.moveToNext()) {
                holder.tvTag.setBackgroundColor(Color.parseColor(cursorCategory.getString(cursorCategory.getColumnIndex("color"))))
                // The header shows the name in upper case, colored with the category color.
                holder.tvCategoryName.text = cursorCategory.getString(cursorCategory.getColumnIndex("name")).toUpperCase()
                holder.tvCategoryName.setTextColor(Color.parseColor(cursorCategory.getString(cursorCategory.getColumnIndex("color"))))

            } else {
                holder.tvTag.setBackgroundColor(ContextCompat.getColor(context, R.color.colorNoCategory))
                holder.tvCategoryName.text = context.getText(R.string.category_none)
                holder.tvCategoryName.setTextColor(ContextCompat.getColor(context, R.color.colorNoCategoryText))
            }
            cursorCategory.close()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 stands for no category; position 2 reads the second category row.
        if(position > 0) {
            val cursor = DBHelper.getInstance(context).readAllCategories()
            cursor.moveToPosition(position-1)
            newCategoryId = cursor.getInt(cursor.getColumnIndex("id"))
            cursor.close()
        }
        else newCategoryId = Utils.NO_CATEGORY_ID
    }

    /**
     * Only the views of the given layout are looked up, so on a header holder tvProductName and
     * ibDeleteProduct stay uninitialized and reading them throws; tvTag is set in both cases from
     * different ids.
     */
    class ViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder(view) {

        lateinit var tvTag: TextView
        lateinit var tvProductName: TextView
        lateinit var ibDeleteProduct: ImageButton
        lateinit var tvCategoryName: TextView

        init {
            if(viewType == R.layout.item_product) {
                tvTag = view.findViewById(R.id.tv_tag)
                tvProductName = view.findViewById(R.id.tv_product_name)
                ibDeleteProduct = view.findViewById(R.id.ib_product_delete)
            } else if(viewType == R.layout.item_section) {
                tvCategoryName = view.findViewById(R.id.tv_section_name)
                tvTag = view.findViewById(R.id.tv_tag_section)
            }
        }
    }

}
