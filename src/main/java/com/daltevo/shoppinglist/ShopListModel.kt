package com.daltevo.shoppinglist

//represent shopping list
data class ShopListModel(
        val name: String
)
