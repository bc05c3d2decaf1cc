/*
 * Stores a shopping-list app's data in one SQLite file with four tables: categories, products,
 * shop lists, and listprod. Each listprod row links a list id to a product id and carries an
 * integer check value. Callers get the one shared helper from getInstance and then call per-table
 * insert, read, update and delete methods. The read methods return open Cursors that the caller
 * must close. The schema declares no foreign keys, so deletes clear links themselves: removing a
 * list or a product first deletes its listprod rows, and removing a category moves its products to
 * Utils.NO_CATEGORY_ID.
 */
package com.daltevo.shoppinglist

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DBHelper(context: Context?) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Runs only when the database file does not exist yet. Since no table references another in
     * SQL, the order of these four statements does not matter.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(SQL_CREATE_CATEGORY)
        db?.execSQL(SQL_CREATE_PRODUCT)
        db?.execSQL(SQL_CREATE_SHOP_LIST)
        db?.execSQL(SQL_CREATE_LIST_PROD)
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {}

    //Shop List methods

    fun insertShopList(shopList: ShopListModel) {
        val contentValues = ContentValues()
        contentValues.put(SHOP_LIST_NAME, shopList.name)
        // AUTOINCREMENT assigns the new id, and this method does not return it to the caller.
        this.writableDatabase.insert(TABLE_SHOP_LIST, null, contentValues)
    }

    fun deleteShopList(id: Int) {
        // Deletes the list's listprod rows first so that no listprod row keeps a listId whose shop
        // list is gone.
        deleteListProdByList(id)
        this.writableDatabase.delete(
            TABLE_SHOP_LIST, "$SHOP_LIST_ID = ?",
            arrayOf(id.toString())
        )
    }

    fun readShopListById(id: Int): Cursor {
        return this.readableDatabase.query(
            TABLE_SHOP_LIST, null, "$SHOP_LIST_ID = ?",
            arrayOf(id.toString()), null, null, null
        )
    }

    /**
     * Matches name as a substring, so "milk" finds "Oat milk". A null name is interpolated as the
     * text "null", and any % or _ inside name act as LIKE wildcards.
     */
    fun readShopListByName(name: String?): Cursor {
        return this.readableDatabase.query(
            TABLE_SHOP_LIST, null, "$SHOP_LIST_NAME LIKE ?",
            arrayOf("%$name%"), null, null, null
        )
    }

    /**
     * There is no ORDER BY here, so the row order is whatever SQLite returns.
     */
    fun readAllShopLists(): Cursor {
        return this.readableDatabase.query(
            TABLE_SHOP_LIST, null, null, null,
            null, null, null
        )
    }

    /**
     * If no row has this id, update changes zero rows and nothing signals it.
     */
    fun updateShopList(name: String, id: Int){
        val contentValues = ContentValues()
        contentValues.put(SHOP_LIST_NAME, name)
        this.writableDatabase.update(TABLE_SHOP_LIST, contentValues, "$SHOP_LIST_ID = ?"
            , arrayOf(id.toString()))
    }

    //List Product methods

    fun insertListProd(listProd: ListProdModel) {
        // No unique constraint exists on the listId and prodId pair, so inserting the same pair
        // twice stores two rows.
        val contentValues = ContentValues()
        contentValues.put(LIST_PROD_LIST_ID, listProd.listId)
        contentValues.put(LIST_PROD_PROD_ID, listProd.prodId)
        contentValues.put(LIST_PROD_CHECK, listProd.check)
        this.writableDatabase.insert(TABLE_LIST_PROD, null, contentValues)
    }

    private fun deleteListProdByList(id: Int) {
        this.writableDatabase.delete(
            TABLE_LIST_PROD, "$LIST_PROD_LIST_ID = ?",
            arrayOf(id.toString())
        )
    }

    /**
     * Deletes every row for the pair, including any duplicates.
     */
    fun deleteListProd(listId: Int, productId: Int){
        this.writableDatabase.delete(
            TABLE_LIST_PROD,
            "$LIST_PROD_LIST_ID = ? AND $LIST_PROD_PROD_ID = ?",
            arrayOf(listId.toString(), productId.toString())
        )
    }

    private fun deleteListProdByProduct(id: Int) {
        this.writableDatabase.delete(
            TABLE_LIST_PROD, "$LIST_PROD_PROD_ID = ?",
            arrayOf(id.toString())
        )
    }

    /**
     * The returned Cursor may hold zero rows, or more than one if the pair was inserted twice.
     */
    fun readListProd(listId: Int, prodId: Int): Cursor {
        return this.readableDatabase.query(
            TABLE_LIST_PROD, null, "$LIST_PROD_LIST_ID = ? AND $LIST_PROD_PROD_ID = ?",
            arrayOf(listId.toString(), prodId.toString()), null, null, null
        )
    }

    /**
     * Returns every product row on the list with this id.
     */
    fun readListProdByList(id: Int): Cursor {
        return this.readableDatabase.query(
            TABLE_LIST_PROD, null, "$LIST_PROD_LIST_ID = ?",
            arrayOf(id.toString()), null, null, null
        )
    }

    /**
     * check is stored as-is in prodCheck; any Int is accepted.
     */
    fun updateListProd(check: Int, listId: Int, productId: Int) {
        val contentValues = ContentValues()
        contentValues.put(LIST_PROD_CHECK, check)
        this.writableDatabase.update(
            TABLE_LIST_PROD, contentValues,
            "$LIST_PROD_LIST_ID = ? AND $LIST_PROD_PROD_ID = ?",
            arrayOf(listId.toString(), productId.toString())
        )
    }

    //Product Methods

    fun insertProduct(product: ProductModel) {
        val contentValues = ContentValues()
        contentValues.put(PRODUCT_NAME, product.name)
        contentValues.put(PRODUCT_CATEGORY_ID, product.categoryId)
        this.writableDatabase.insert(TABLE_PRODUCT, null, contentValues)
    }

    fun deleteProduct(id: Int) {
        // Clears this product from every list before deleting the product row, in the same way
        // deleteShopList does.
        deleteListProdByProduct(id)
        this.writableDatabase.delete(
            TABLE_PRODUCT, "$PRODUCT_ID = ?",
            arrayOf(id.toString())
        )
    }

    /**
     * Sorts by category id descending, then by name. With categories 3 and 1, all products of
     * category 3 come first, alphabetically, then those of category 1.
     */
    fun readAllProducts(): Cursor {
        return this.readableDatabase.query(
            TABLE_PRODUCT, null, null, null,
            null, null, "$PRODUCT_CATEGORY_ID DESC, $PRODUCT_NAME ASC"
        )
    }

    fun readProductById(id: Int): Cursor {
        return this.readableDatabase.query(
            TABLE_PRODUCT, null, "$PRODUCT_ID = ?",
            arrayOf(id.toString()), null, null, null
        )
    }

    /**
     * Uses the same substring matching as readShopListByName and the same ordering as
     * readAllProducts.
     */
    fun readProductByName(name: String?): Cursor {
        return this.readableDatabase.query(
            TABLE_PRODUCT, null, "$PRODUCT_NAME LIKE ?",
            arrayOf("%$name%"), null, null, "$PRODUCT_CATEGORY_ID DESC, $PRODUCT_NAME ASC"
        )
    }

    fun readProductByCategory(id: Int): Cursor {
        return this.readableDatabase.query(
            TABLE_PRODUCT, null, "$PRODUCT_CATEGORY_ID = ?",
            arrayOf(id.toString()), null, null, null
        )
    }

    fun updateProduct(id: Int, catId: Int, name: String){
        val contentValues = ContentValues()
        contentValues.put(PRODUCT_CATEGORY_ID, catId)
        contentValues.put(PRODUCT_NAME, name)
        this.writableDatabase.update(TABLE_PRODUCT, contentValues, "$PRODUCT_ID = ?"
            , arrayOf(id.toString()))
    }

    //Category Methods

    fun insertCategory(category: CategoryModel) {
        val contentValues = ContentValues()
        contentValues.put(CATEGORY_NAME, category.name)
        contentValues.put(CATEGORY_COLOR, category.color)
        this.writableDatabase.insert(TABLE_CATEGORY, null, contentValues)
    }

    fun deleteCategory(id: Int) {
        // Reads every product in the category so each one can be reassigned before the category
        // row disappears.
        val dbCursor = readProductByCategory(id)
        while (dbCursor.moveToNext()) {
            val idInd = dbCursor.getColumnIndex(PRODUCT_ID)
            // updateProduct always writes the name as well, so the current name is read back from
            // the cursor to keep it unchanged.
            updateProduct(dbCursor.getInt(idInd), Utils.NO_CATEGORY_ID, dbCursor.getString(dbCursor.getColumnIndex(PRODUCT_NAME)))
        }
        // The cursor is closed before the category is deleted. Its products now point at
        // Utils.NO_CATEGORY_ID instead.
        dbCursor.close()
        this.writableDatabase.delete(
            TABLE_CATEGORY, "$CATEGORY_ID = ?",
            arrayOf(id.toString())
        )
    }

    /**
     * Sorted by name so categories list alphabetically.
     */
    fun readAllCategories(): Cursor {
        return this.readableDatabase.query(
            TABLE_CATEGORY, null, null, null,
            null, null, "$CATEGORY_NAME ASC"
        )
    }

    fun readCategoryByName(name: String?): Cursor {
        return this.readableDatabase.query(
            TABLE_CATEGORY, null, "$CATEGORY_NAME LIKE ?",
            arrayOf("%$name%"), null, null, null
        )
    }

    fun readCategoryById(id: Int): Cursor {
        return this.readableDatabase.query(
            TABLE_CATEGORY, null, "$CATEGORY_ID = ?",
            arrayOf(id.toString()), null, null, null
        )
    }

    fun updateCategory(name: String, id: Int, color: String){
        val contentValues = ContentValues()
        contentValues.put(CATEGORY_NAME, name)
        contentValues.put(CATEGORY_COLOR, color)
        this.writableDatabase.update(TABLE_CATEGORY, contentValues, "$CATEGORY_ID = ?"
            , arrayOf(id.toString()))
    }

    companion object {
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "shoplist.db"
        private const val TABLE_CATEGORY = "category"
        const val CATEGORY_ID = "id"
        const val CATEGORY_NAME = "name"
        const val CATEGORY_COLOR = "color"
        private const val SQL_CREATE_CATEGORY = "CREATE TABLE $TABLE_CATEGORY(" +
                "$CATEGORY_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$CATEGORY_NAME TEXT NOT NULL, " +
                "$CATEGORY_COLOR TEXT NOT NULL );"
        private const val TABLE_PRODUCT = "product"
        const val PRODUCT_ID = "id"
        const val PRODUCT_NAME = "name"
        const val PRODUCT_CATEGORY_ID = "categoryId"
        private const val SQL_CREATE_PRODUCT = "CREATE TABLE $TABLE_PRODUCT(" +
                "$PRODUCT_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$PRODUCT_NAME TEXT NOT NULL, " +
                "$PRODUCT_CATEGORY_ID INTEGER NOT NULL );"
        private const val TABLE_SHOP_LIST = "shoplist"
        const val SHOP_LIST_ID = "id"
        const val SHOP_LIST_NAME = "name"
        private const val SQL_CREATE_SHOP_LIST = "CREATE TABLE $TABLE_SHOP_LIST(" +
                "$SHOP_LIST_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$SHOP_LIST_NAME TEXT NOT NULL );"
        /**
         * Join table between shop lists and products. Its listId and prodId values are plain
         * integers that SQL does not check against any table.
         */
        private const val TABLE_LIST_PROD = "listprod"
        private const val LIST_PROD_ID = "id"
        const val LIST_PROD_CHECK = "prodCheck"
        const val LIST_PROD_LIST_ID = "listId"
        const val LIST_PROD_PROD_ID = "prodId"
        private const val SQL_CREATE_LIST_PROD = "CREATE TABLE $TABLE_LIST_PROD(" +
                "$LIST_PROD_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$LIST_PROD_CHECK INTEGER NOT NULL, " +
                "$LIST_PROD_LIST_ID INTEGER NOT NULL, " +
                "$LIST_PROD_PROD_ID INTEGER NOT NULL );"

        /**
         * Holds the single helper shared by all getInstance callers.
         */
        private var instance: DBHelper? = null

        /**
         * Synchronized so that two threads calling at once cannot each build their own helper.
         */
        @Synchronized
        fun getInstance(ctx: Context): DBHelper {
            // Uses the application context so the shared helper does not keep a short-lived
            // context such as an Activity alive.
            if (instance == null) instance = DBHelper(ctx.applicationContext)

            return instance!!
        }
    }
}
