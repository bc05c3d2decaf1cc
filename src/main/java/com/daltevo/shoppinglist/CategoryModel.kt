/*
 * Holds a category's name and color string, passed to insertCategory.
 */
package com.daltevo.shoppinglist

data class CategoryModel(
    val name: String,
    val color: String
)
