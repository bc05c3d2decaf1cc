/*
 * Immutable product row holding id, name and owning category id.
 */
package com.daltevo.shoppinglist

data class ProductModel(val id: Int,
                        val name: String,
                        val categoryId: Int)
