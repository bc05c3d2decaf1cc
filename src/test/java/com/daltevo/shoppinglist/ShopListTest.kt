package com.daltevo.shoppinglist

import android.app.AlertDialog
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ShopListTest : AppTest() {
    @Test
    fun cardMenuSharesListNameAndProducts() {
        db.insertShopList(ShopListModel("Weekend"))
        db.insertProduct(ProductModel(0, "Apple", -1))
        db.insertListProd(ListProdModel(1, 1, 0))
        val activity = launch()
        click(activity.findViewById(R.id.iv_card_menu))
        pickPopupItem(R.id.menu_card_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Weekend\nApple\n", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun cardMenuDeletesListAfterConfirm() {
        db.insertShopList(ShopListModel("Weekend"))
        db.insertListProd(ListProdModel(1, 1, 0))
        val activity = launch()
        click(activity.findViewById(R.id.iv_card_menu))
        pickPopupItem(R.id.menu_card_delete)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(0, db.readAllShopLists().count)
        assertEquals(0, db.readListProdById(1).count)
        assertEquals(listOf("No shopping lists"), texts(activity.window.decorView, R.id.tv_empty))
    }
}
