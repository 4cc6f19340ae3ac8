package com.mediatek.pluginmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mediatek.xlog.Xlog;

/**A simple wrapper class of LayoutInflater that restores the thread's context class loader after inflating*/
public class PluginLayoutInflater {
    private final Context mContext;
    private final LayoutInflater mInflater;
    
    /** @internal
     * Create wrapper class for LayoutInflater.
     *
     * @param c the Context to inflate with.
     */
    public PluginLayoutInflater(Context c) {
        // Inflation resolves resources against this context, so pass the plugin's context to
        // inflate plugin layouts.
        mContext = c;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    }
    
    /** @internal
     * Inflate a new view hierarchy.
     *
     * @param resource The resource ID of layouts
     * @param root The optional view to be root view
     * @return view The root view will be inflated and return
     */
    public View inflate(int resource, ViewGroup root) {
        // Saved before inflating so the thread's context class loader can be put back afterwards.
        // The host thread is left in the state it had before the call.
        ClassLoader tempCL = Thread.currentThread().getContextClassLoader();
        View retView = mInflater.inflate(resource, root);
        // Re-assign the saved class loader to the current thread.
        Thread.currentThread().setContextClassLoader(tempCL);
        ClassLoader aloader = Thread.currentThread().getContextClassLoader();
        // On a mismatch the loaders are only logged. The inflated view is returned either way.
        if (aloader != tempCL) {
            Xlog.e("PluginLayoutInflater", "Before inflate context class loader = " + 
                        tempCL + " after inflate, it changes to " + aloader);
            Xlog.e("PluginLayoutInflater", "before inflate");
            Xlog.e("PluginLayoutInflater", "bLoader = " + tempCL);
            Xlog.e("PluginLayoutInflater", "parent = " + tempCL.getParent());
            
            Xlog.e("PluginLayoutInflater", "after inflate");
            Xlog.e("PluginLayoutInflater", "aLoader = " + aloader);
            Xlog.e("PluginLayoutInflater", "parent = " + aloader.getParent());
        }
        return retView;
    }
}
