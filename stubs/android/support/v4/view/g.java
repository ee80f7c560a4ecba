// Stand-in for the obfuscated menu-item helper of the app's support library build
// (android.support.v4.view.g): b() shows a spinning progress bar in place of a menu item's icon,
// a() puts the icon back.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static void b(MenuItem item) {
        item.setActionView(com.torlelor.ThunderandLighting.R.layout.menu_refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
