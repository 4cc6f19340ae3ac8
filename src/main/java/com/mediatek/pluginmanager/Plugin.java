package com.mediatek.pluginmanager;

import android.app.AppGlobals;
import android.content.Context;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.util.AndroidException;

import com.mediatek.common.pluginmanager.IPlugin;
import com.mediatek.xlog.Xlog;

import dalvik.system.PathClassLoader;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/** @internal
 * Plugin class which provide plugin information.
 * With this class, the host can get the package context, creating instances from
 * the plugin, and obtain plugin's meta-data.
 */
public final class Plugin<T> implements IPlugin {
    /** @internal Exception indicating there was an error when creating an object.
     */
    @SuppressWarnings("serial")
    public static class ObjectCreationException extends AndroidException {
        public ObjectCreationException(Exception cause) { super(cause); }
        public ObjectCreationException(String name) { super(name); }
    }

    @SuppressWarnings("serial")
    public static class PluginCreationException extends AndroidException {
        public PluginCreationException(Exception cause) { super(cause); }
        public PluginCreationException(String name) { super(name); }
    }

    /**
     * Cache key. A class loader is shared only when both the APK path and the parent loader are
     * equal. equals and hashCode dereference both fields, so neither may be null.
     */
    private static final class ClassLoaderKey {
        private String path;
        private ClassLoader loader;
        ClassLoaderKey(String p, ClassLoader l) {
            path = p;
            loader = l;
        }

        public boolean equals(Object o) {
            if(this == o) return true;
            if (!(o instanceof ClassLoaderKey)) return false;

            ClassLoaderKey k = (ClassLoaderKey)o;

            if (!loader.equals(k.loader)) return false;
            if (!path.equals(k.path)) return false;

            return true;
        }

        public int hashCode() {
            return (31 * path.hashCode()) + loader.hashCode();
        }
    }

    public static final String DEFAULT_HANDLER_NAME = "class";
    private final ResolveInfo resolveInfo;
    private final PackageManager packageManager;

    private Context appContext;
    private final ClassLoader mClassLoader;
    /**
     * Weak references let unused loaders be collected. A stale entry stays in the map until the
     * next lookup with the same key replaces it. All access synchronizes on this map.
     */
    private static final HashMap<ClassLoaderKey, WeakReference<PathClassLoader>> 
        classLoaderCache
            = new HashMap<ClassLoaderKey, WeakReference<PathClassLoader>>();

    /** @internal
     * Use {@link com.mediatek.pluginmanager.PluginManager} to create Plugin object.
     */
    Plugin(Context appContext, ResolveInfo resolveInfo) throws PluginCreationException {
        this.resolveInfo = resolveInfo;

        String packageStr = this.resolveInfo.serviceInfo.packageName;
        try {
            // Loads the plugin package with its code, ignoring security checks. If the package is
            // missing, this falls back to the host context, so getContext then returns the host's
            // own context.
            this.appContext = appContext.createPackageContext(packageStr,
                        (Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY));
        } catch(PackageManager.NameNotFoundException nnfe) {
            Xlog.e("Plugin", "Package name " + packageStr + " not found");
            this.appContext = appContext;
        }

        // Taken from the host context, so labels and resources are resolved through the host's
        // package manager.
        packageManager = appContext.getPackageManager();
        String pkgPath;
        try {
            pkgPath = packageManager.getApplicationInfo(packageStr, 0).sourceDir;

            if(pkgPath != null) {
                // Dex optimization is requested before the class loader is built.
                performDexOpt(packageStr);
                mClassLoader = createClassLoader(pkgPath, appContext.getClassLoader());
            } else {
                throw new PluginCreationException("source folder for plugin '" + packageStr
                                                + "' is empty");
            }
        } catch(PackageManager.NameNotFoundException nnfe) {
            Xlog.e("Plugin", "Exception when getting application info: " + nnfe);
            throw new PluginCreationException(nnfe);
        }
    }

    /**
     * Lookup and insert share one synchronized block, so two threads with the same key cannot
     * create two loaders for one path.
     */
    private ClassLoader createClassLoader(String path, ClassLoader parent) {
        ClassLoaderKey k = new ClassLoaderKey(path, parent);
        PathClassLoader cl = null;

        synchronized(classLoaderCache) {
            WeakReference<PathClassLoader> wCL = classLoaderCache.get(k);
            // The referent can be collected between the two get() calls. cl then stays null and
            // the next branch creates a fresh loader.
            if (wCL != null && wCL.get() != null) {
                Xlog.v("Plugin", "Get cached class loader (" + path + ")");
                cl = wCL.get();
            }

            if (cl == null) {
                Xlog.v("Plugin", "Create new class loader (" + path + ")");
                cl = new PathClassLoader(path, parent);
                classLoaderCache.put(k, new WeakReference<PathClassLoader>(cl));
            }
        }
        return cl;
    }

    /** @internal
     * Return the Context object of the plugin-package.
     * Use this Context object to access plugin's resource, etc.
     * {@link #getResources()} also provides cross\-package resource access.
     */
    public Context getContext() { return appContext; }

    /** @internal
     * Create an instance from the value of meta-data "class" in the plugin.
     * Try to use constructor with one parameter (Context) first.
     * If not found, the default constructor will be used.
     * @throws com.mediatek.pluginmanager.Plugin.ObjectCreationException
     * @return The created instance of a plugin.
     */
    public T createObject() throws ObjectCreationException {
        return createObject(DEFAULT_HANDLER_NAME);
    }

    @SuppressWarnings("unchecked")
    public T createObject(String handlerNameKey) throws ObjectCreationException {
        try {
            String className = getMetaDataValueString(handlerNameKey);

            if(className != null) {
                Class<?> pluginClass = Class.forName(className, true, mClassLoader);
                try {
                    return (T)pluginClass.getConstructor(new Class[]{Context.class})
                                                        .newInstance(appContext);
                } catch(NoSuchMethodException nsme) {
                    Xlog.d("Plugin", "Exception occurs when using constructor with Context");
                } catch(InvocationTargetException ite) {
                    // An exception thrown inside the Context constructor is wrapped. The no-arg
                    // constructor is not tried in that case.
                    Xlog.e("Plugin", "Exception occurs when execute constructor with Context", ite);
                    throw new ObjectCreationException(ite);
                }
                return (T)pluginClass.newInstance();
            } else {
                Xlog.e("Plugin", "Cannot find target class name");
                // Reached when meta-data is absent or has no string under handlerNameKey.
                throw new ObjectCreationException(
                    "Make sure <meta-data android:name=\"" + handlerNameKey + "\" android:value=\"...\" /> is set correctly");
            }
        } catch(ClassNotFoundException cnfe) {
            Xlog.e("Plugin", "Exception when get class", cnfe);
            throw new ObjectCreationException(cnfe);
        } catch(InstantiationException ie) {
            Xlog.e("Plugin", "Exception when initial instance", ie);
            throw new ObjectCreationException(ie);
        } catch(IllegalAccessException iae) {
            Xlog.e("Plugin", "Exception when initial instance", iae);
            throw new ObjectCreationException(iae);
        }
    }

    /** @internal
     * Get plugin label.
     */
    public CharSequence getName() {
        return resolveInfo.loadLabel(packageManager);
    }

    /** @internal
     * Get a string value from the meta-data definition by type in the plugin.
     * @return Return null if there is no such attribute exist in the meta-data.
     */
    public String getMetaDataValueString(String type) {
        ServiceInfo info = resolveInfo.serviceInfo;
        String value = null;
        if(info.metaData == null) {
            Xlog.e("Plugin", "The plugin '" + info.name + "' has no meta-data");
        } else {
            value = info.metaData.getString(type);
            if(value == null) {
                Xlog.e("Plugin",
                    "The plugin '" + info.name + "' has no type '" + type + "' defined");
            }
        }
        return value;
    }

    /** @internal
     * Get a int value from the meta-data definition by type in the plugin.
     * @return Return the value. Return default value 0 if there is
     *         no such attribute exist in the meta-data.
     */
    public int getMetaDataValueInt(String type) {
        ServiceInfo info = resolveInfo.serviceInfo;
        int value = 0;
        if(info.metaData == null) {
            Xlog.e("Plugin", "The plugin '" + info.name + "' has no meta-data");
        } else {
            // Bundle.getInt yields 0 both for a missing key and for a value of another type.
            value = info.metaData.getInt(type);
        }
        return value;
    }

    /** @internal
     * Get a boolean value from the meta-data definition by type in the plugin.
     * @return Return the value. Return default value false if there is
     *         no such attribute exist in the meta-data.
     */
    public boolean getMetaDataValueBoolean(String type) {
        ServiceInfo info = resolveInfo.serviceInfo;
        boolean value = false;
        if(info.metaData == null) {
            Xlog.e("Plugin", "The plugin '" + info.name + "' has no meta-data");
        } else {
            value = info.metaData.getBoolean(type);
        }
        return value;
    }

    /** @internal
     * Get a float value from the meta-data definition by type in the plugin.
     * @return Return the value. Return default value 0 if there is
     *         no such attribute exist in the meta-data.
     */
    public float getMetaDataValueFloat(String type) {
        ServiceInfo info = resolveInfo.serviceInfo;
        float value = 0;
        if(info.metaData == null) {
            Xlog.e("Plugin", "The plugin '" + info.name + "' has no meta-data");
        } else {
            value = info.metaData.getFloat(type);
        }
        return value;
    }

    /** @internal
     * Get a color value from the meta-data definition by type in the plugin.
     * @return Return the value. Return default value 0 if there is
     *         no such attribute exist in the meta-data.
     */
    public int getMetaDataValueColor(String type) {
        ServiceInfo info = resolveInfo.serviceInfo;
        int value = 0;
        if(info.metaData == null) {
            Xlog.e("Plugin", "The plugin '" + info.name + "' has no meta-data");
        } else {
            // Colors are read as plain ints, exactly like getMetaDataValueInt.
            value = info.metaData.getInt(type);
        }
        return value;
    }

    /** @internal
     * Get a resource ID in plugin by string value in the meta-data definition.
     * @return Return 0 if there is no such attribute exist in the meta-data.
     */
    public int getMetaDataResourceID(String type) {
        ServiceInfo info = resolveInfo.serviceInfo;
        int value = 0;
        if(info.metaData == null) {
            Xlog.e("Plugin", "The plugin '" + info.name + "' has no meta-data");
        } else {
            // Logs the value even when the key is missing, in which case it prints 0.
            value = info.metaData.getInt(type);
            Xlog.i("Plugin", "The plugin '" + info.name + "' has type '" + type
                             + "' defined as " + Integer.toHexString(value));
        }
        return value;
    }

    /** @internal
     * Get Resources object of the plugin. Host application can load resources
     * from the plugin.
     */
    public Resources getResources() {
        // Returns null when the package cannot be found, so callers must check.
        Resources appResources = null;
        try {
            String packageStr = resolveInfo.serviceInfo.packageName;
            appResources = packageManager.getResourcesForApplication(packageStr);
        } catch(PackageManager.NameNotFoundException nnfe) {
            Xlog.e("Plugin", "Exception when getting application info: " + nnfe);
        }
        return appResources;
    }

    private void performDexOpt(String packageName) {
        // Runs only on eng builds and does nothing elsewhere. Failures are only logged, and plugin
        // creation continues either way.
        if("eng".equals(SystemProperties.get("ro.build.type"))) {
            IPackageManager pms = AppGlobals.getPackageManager();
            try {
                boolean ret = pms.performDexOptMode(packageName, false, "speed", true, true, null);
                if (ret) {
                    Xlog.d("Plugin", "plugin" + " performDexOpt done, " + packageName);
                } else {
                    Xlog.d("Plugin", "plugin" + " performDexOpt not work, " + packageName);
                }
            } catch (RemoteException e) {
                Xlog.e("Plugin", "plugin" + " performDexOpt exception occur");
            }
        }
    }
}
