/*
 * Hosts a bottom navigation bar over one fragment container: the products and categories tabs swap
 * in their fragments, and every other item shows the shopping lists.
 */
package com.daltevo.shoppinglist

import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity

/**
 * Launcher activity: three tabs, each showing its fragment; the shopping lists come first.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.tab_products -> showFragment(ProductFragment.newInstance())
                R.id.tab_categories -> showFragment(CategoryFragment.newInstance())
                else -> showFragment(ShopListFragment.newInstance())
            }
            // Returning true lets the bar mark the tapped item as selected.
            true
        }
        // A recreated activity gets its fragment back from the saved state, so the default goes in
        // only on a first start.
        if (savedInstanceState == null) showFragment(ShopListFragment.newInstance())
    }

    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }
}
