package com.mediatek.pluginmanager;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;

import com.mediatek.xlog.Xlog;

/**A simple wrapper class of MenuInflater that restores the thread's context class loader after inflating*/
public class PluginMenuInflater {
    private final Context mContext;
    private final MenuInflater menuInflater;

    /** @internal
     * Create wrapper class for MenuInflater.
     *
     * @param context the Context to inflate with.
     */
    public PluginMenuInflater(Context context) {
        mContext = context;
        // The inflater is bound to this context, so menu resources resolve against it.
        menuInflater = new MenuInflater(mContext);
    }

    /** @internal
     * Inflate a menu hierarchy from the specified XML resource.
     *
     * @param menu The menu to inflate into. The items and submenus will be added to this menu.
     * @param menuRes The menu resource ID
     */
    public void inflate(int menuRes, Menu menu) {
        // Saved so the thread's context class loader can be restored after the menu items are
        // created.
        ClassLoader tempCL = Thread.currentThread().getContextClassLoader();
        menuInflater.inflate(menuRes, menu);
        // Re-assign the saved class loader to the current thread.
        Thread.currentThread().setContextClassLoader(tempCL);
        ClassLoader aloader = Thread.currentThread().getContextClassLoader();
        // On a mismatch the loaders are only logged. The menu has already been filled in either
        // way.
        if (aloader != tempCL) {
            Xlog.e("PluginMenuInflater", "Before inflate context class loader = " + 
                        tempCL + " after inflate, it changes to " + aloader);
            Xlog.e("PluginMenuInflater", "before inflate");
            Xlog.e("PluginMenuInflater", "bLoader = " + tempCL);
            Xlog.e("PluginMenuInflater", "parent = " + tempCL.getParent());
            
            Xlog.e("PluginMenuInflater", "after inflate");
            Xlog.e("PluginMenuInflater", "aLoader = " + aloader);
            Xlog.e("PluginMenuInflater", "parent = " + aloader.getParent());
            
        }
    }
}
