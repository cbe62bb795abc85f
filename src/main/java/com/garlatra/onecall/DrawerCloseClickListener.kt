/*
 * Click listener that closes the left-edge drawer of the given DrawerLayout, whichever view was
 * clicked.
 */
package com.garlatra.onecall

import android.view.Gravity
import android.view.View

import androidx.drawerlayout.widget.DrawerLayout

internal class DrawerCloseClickListener(val drawerLayout: DrawerLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        drawerLayout.closeDrawer(Gravity.LEFT)
    }
}
