/*
 * Holds one listprod row: a list id, a product id and check.
 */
package com.daltevo.shoppinglist

data class ListProdModel(val listId: Int, val prodId: Int, val check: Int)
