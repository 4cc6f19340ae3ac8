/*
 * Finds plugin services by asking the package manager for every service that handles a given
 * intent action, keeps those that pass a version, permission and signature filter, and wraps each
 * survivor in a Plugin. The constructor checks its arguments, stores the filter settings and then
 * calls refreshPlugin, so the list is already filled when create returns. refreshPlugin builds a
 * fresh list and swaps it into the field, and getPluginCount and getPlugin read whichever list the
 * last refresh left. The static createPluginObject helpers build a one-off manager and instantiate
 * from its first plugin only.
 */
package com.mediatek.pluginmanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.SystemProperties;

import com.mediatek.common.jpe.JpeCheck;
import com.mediatek.common.pluginmanager.IPluginManager;
import com.mediatek.xlog.Xlog;

import java.util.ArrayList;
import java.util.List;

/** @internal
 * This is a common plugin-manager for plugin architecture.
 * It may obtain the information of all plugins that match the pluginIntent
 * specified in the constructor, and create a list of instances with class type:
 * com.mediatek.pluginmanager.Plugin.
 *
 * Example:
 *
 *   public class PluginActivity extends Activity {
 *     private final String pluginIntent = "com.meidatek.myappplugin.action.PLUGIN";
 *     private PluginManager pluginManager;
 *     private IApPlugin plugin;
 *     
 *     public void onCreate(Bundle savedInstanceState) {
 *       ...
 *       pluginManager = PluginManager.create(this, pluginIntent);
 *       if(pluginManager.getPluginCount() > 0) {
 *         plugin = (IApPlugin)pluginManager.getPlugin(0).createObject();
 *       }
 *     }
 *   }
 */
public final class PluginManager<T> implements IPluginManager {
    private final Context mContext;

    /**
     * Replaced as a whole by refreshPlugin rather than edited in place; its order follows the
     * order queryIntentServices returned.
     */
    private ArrayList<Plugin> plugins;
    private final PackageManager packageManager;

    private final String pluginIntentAction;
    private final boolean checkPermissions;
    private final boolean checkSignatures;
    /**
     * Signatures the host accepts besides the platform one. This is an empty array when the
     * varargs are omitted, or null if a caller passes null, and in both cases hasValidSignatures
     * rejects any plugin not signed like the platform.
     */
    private final Signature[] mSignatures;
    private final PluginVersion versionRequirement;
    /**
     * True exactly when versionRequirement is non-null; the constructor sets the pair together.
     */
    private final boolean hasVersionRequirement;

    public static Object createPluginObject(Context context, String pluginIntent,
        Signature... permittedSignatures) throws com.mediatek.pluginmanager.Plugin.ObjectCreationException {
        return createPluginObject(context, pluginIntent,
            Plugin.DEFAULT_HANDLER_NAME, permittedSignatures);
    }

    public static Object createPluginObject(Context context, String pluginIntent,
        String handlerName, Signature... permittedSignatures)
            throws com.mediatek.pluginmanager.Plugin.ObjectCreationException {
        // An empty hostVersion turns version filtering off in the constructor.
        return createPluginObject(context, pluginIntent, "", handlerName, permittedSignatures);
    }

    public static Object createPluginObject(Context context, String pluginIntent,
        String hostVersion, String handlerName, Signature... permittedSignatures)
            throws com.mediatek.pluginmanager.Plugin.ObjectCreationException {
        // Both the permission and signature flags are false here, yet the signature check still
        // runs whenever ro.secure is true.
        PluginManager<Object> mgr = new PluginManager<Object>(context, pluginIntent,
            false, false, hostVersion, permittedSignatures);
        if(mgr.getPluginCount() != 0) {
            // Only the first plugin in query order is instantiated, and any others are ignored. A
            // missing meta-data class name or a failing constructor surfaces as
            // ObjectCreationException from createObject.
            return mgr.getPlugin(0).createObject(handlerName);
        } else {
            throw new com.mediatek.pluginmanager.Plugin.ObjectCreationException(
                "No such plugin '" + pluginIntent + "' exist");
        }
    }

    public static <T> PluginManager<T> create(Context context, String pluginIntent,
        Signature... permittedSignatures) {
        return create(context, pluginIntent, false, false, permittedSignatures);
    }

    public static <T> PluginManager<T> create(Context context, String pluginIntent,
        String hostVersion, Signature... permittedSignatures) {
        return create(context, pluginIntent, false, false, hostVersion, permittedSignatures);
    }

    public static <T> PluginManager<T> create(Context context, String pluginIntent,
        boolean checkPermissions, Signature... permittedSignatures) {
        return new PluginManager<T>(context, pluginIntent,
                                    checkPermissions, false, "", permittedSignatures);
    }

    /*
        Use empty hostVersion.
     */
    public static <T> PluginManager<T> create(Context context, String pluginIntent,
        boolean checkPermissions, boolean checkSignatures, Signature... permittedSignatures) {
        return new PluginManager<T>(context, pluginIntent,
                                    checkPermissions, checkSignatures, "", permittedSignatures);
    }

    /*
        When using signature checking, it would only works when ro.secure = 1. Use checkSignatures
        to set optional checking even when ro.secure = 0.
     */
    public static <T> PluginManager<T> create(Context context, String pluginIntent,
        boolean checkPermissions, boolean checkSignatures, String hostVersion,
        Signature... permittedSignatures) {
        return new PluginManager<T>(context, pluginIntent,
                                    checkPermissions, checkSignatures, hostVersion,
                                    permittedSignatures);
    }

    PluginManager(Context context, String pluginIntent, boolean checkPermissions,
                boolean checkSignatures, String hostVersion, Signature... permittedSignatures) {
        // Arguments are checked before any field is set, so a bad call throws
        // IllegalArgumentException without querying the package manager.
        if (context == null)
            throw new IllegalArgumentException("context cannot be null");
        else if (pluginIntent == null || pluginIntent.isEmpty())
            throw new IllegalArgumentException("pluginIntent cannot be null or empty");

        mContext = context;
        plugins = new ArrayList<Plugin>();

        this.checkPermissions = checkPermissions;
        this.checkSignatures = checkSignatures;
        this.mSignatures = permittedSignatures;
        this.pluginIntentAction = pluginIntent;
        packageManager = mContext.getPackageManager();
        // A non-empty hostVersion must match the one-to-three number format, otherwise the
        // PluginVersion constructor throws IllegalArgumentException out of this constructor. For
        // "2.1", plugins are later kept only if their major version is 2.
        if (hostVersion != null && !hostVersion.isEmpty()) {
            versionRequirement = new PluginVersion(hostVersion);
            hasVersionRequirement = true;
        } else {
            hasVersionRequirement = false;
            versionRequirement = null;
        }
        // Runs last so that every filter field it reads is already assigned.
        refreshPlugin();
    }

    /**
     * Rejects the plugin at the first requested permission that is denied to the calling process
     * or this one. A package that requests nothing has a null array and passes, and with
     * checkPermissions false every plugin passes.
     */
    private boolean hasRequiredPermissions(PackageInfo packageInfo) {
        if (checkPermissions) {
            String [] rp = packageInfo.requestedPermissions;
            if(rp == null) return true;

            for(String p : rp) {
                if(PackageManager.PERMISSION_DENIED == mContext.checkCallingOrSelfPermission(p)) {
                    Xlog.w("PluginManager", "The plugin '" + packageInfo.packageName
                                            + "' request for permission '" + p
                                            + "' which is not allowed on calling process");
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    private boolean hasValidSignatures(PackageInfo packageInfo) {
        // The check runs when ro.secure reads true (false if the property is unset) or when the
        // host asked for it; otherwise every plugin passes.
        if(SystemProperties.getBoolean("ro.secure", false) || checkSignatures) {
            // Compares the plugin's signing certificates with those of the platform package
            // "android".
            int compSig = packageManager.checkSignatures("android", packageInfo.packageName);
            Xlog.i("PluginManager", "mPkgMgr.checkAPKSignatures(" + packageInfo.packageName +
                                    ") = " + compSig);
            /* Only results 0 and 5 need no signature permitted by the host. */
            if(compSig == PackageManager.SIGNATURE_MATCH ||
               compSig == 5) {
                return true;
            } else {
                if(mSignatures == null || mSignatures.length == 0) {
                    Xlog.w("PluginManager", "The plugin '" + packageInfo.packageName
                                            + "' didn't signed by system signature"
                                            + " and no specified signature by host-app.");
                    return false;
                }

                Signature pluginSigs[] = packageInfo.signatures;
                if(pluginSigs == null) {
                    Xlog.w("PluginManager", "The plugin '" + packageInfo.packageName
                                            + "' didn't signed.");
                    return false;
                } else {
                    // Accepts as soon as any plugin signature equals any host-permitted one. A
                    // plugin signed by A, with permitted signatures [B, A], returns true at i = 1.
                    for(Signature pluginSig : pluginSigs) {
                        Xlog.d("PluginManager", "Plugin signatures: "
                                                + pluginSig.toCharsString());
                        for(int i = 0; i < mSignatures.length; i++) {
                            Xlog.d("PluginManager",
                                            "Requested signatures[" + i + "]: "
                                            + mSignatures[i].toCharsString());
                            if(mSignatures[i].equals(pluginSig)) {
                                return true;
                            }
                        }
                    } 
                }
                /* None of the plugin's signatures is permitted by the host. */
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Reads meta-data key "version" as a string, then a float, then an int, using -1 as the
     * not-found marker, so a stored -1 counts as absent. A float 2.0 yields "2.0" and an int 3
     * yields "3". Bundle returns the default when the stored type differs, which is why each type
     * is tried in turn. Returns null when there is no meta-data or no usable value.
     */
    private String getPluginVersion(ServiceInfo si) {
        String versionStr = null;
        if(si.metaData == null) {
            return versionStr;
        }

        if((versionStr = si.metaData.getString("version")) != null) {
            return versionStr;
        }

        float versionFloat = 0;
        if((versionFloat = si.metaData.getFloat("version", -1)) != -1) {
            return String.valueOf(versionFloat);
        }

        int versionInt = 0;
        if((versionInt = si.metaData.getInt("version", -1)) != -1) {
            return String.valueOf(versionInt);
        }
        return null;
    }

    /**
     * Without a host version every plugin matches. With one, a plugin that lacks a version reaches
     * isCompatible as null and is rejected.
     */
    private boolean matchesVersion(ServiceInfo si) {
        if(hasVersionRequirement) {
            String pluginVersion = getPluginVersion(si);
            Xlog.d("PluginManager", "Host request version: " + versionRequirement.getString()
                + " plugin version = " + pluginVersion);
            return versionRequirement.isCompatible(pluginVersion);
        }
        return true;
    }

    public int refreshPlugin() {
        new JpeCheck().run();
        // Local list that shadows the field. It is built completely and only then assigned, so
        // getPluginCount and getPlugin keep seeing the previous list until the scan ends.
        ArrayList<Plugin> plugins = new ArrayList<Plugin>();
        Intent pluginIntent = new Intent(pluginIntentAction);
        // Asks the platform to log how this intent is resolved, which helps trace why a plugin is
        // or is not found.
        pluginIntent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);

        // GET_META_DATA fills serviceInfo.metaData, which the version check and Plugin's meta-data
        // getters read.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(pluginIntent,
                            (PackageManager.GET_SERVICES | PackageManager.GET_META_DATA));
        Xlog.i("PluginManager", "mPluginIntent = " + pluginIntentAction);
        Xlog.i("PluginManager", "fillPluginList: " + resolveInfo);
        for(ResolveInfo ri : resolveInfo) {
            ServiceInfo si = ri.serviceInfo;
            if(si == null) {
                Xlog.w("PluginManager", "Ignore bad plugin");
                continue;
            }

            PackageInfo pkgInfo = null;
            try {
                // GET_SIGNATURES and GET_PERMISSIONS fill the signatures and requestedPermissions
                // arrays that the two checks below depend on.
                pkgInfo = packageManager.getPackageInfo(si.packageName,
                                                    PackageManager.GET_SIGNATURES |
                                                    PackageManager.GET_PERMISSIONS);
            } catch(PackageManager.NameNotFoundException nnfe) {
                Xlog.w("PluginManager", "Can't find plugin: "  + si.packageName);
                continue;
            }

            if(pkgInfo == null) {
                Xlog.w("PluginManager", "The plugin '" + si.packageName
                                        + "' packageInfo == null");
                continue;
            }

            // Filters run in the order version, then permissions, then signatures; && skips the
            // signature check once permissions fail.
            if(!matchesVersion(si)) {
                Xlog.w("PluginManager", "The plugin '" + si.packageName
                                        + "' didn't match version requirement.");
                continue;
            }

            if(hasRequiredPermissions(pkgInfo) && hasValidSignatures(pkgInfo)) {
                try {
                    // A Plugin that cannot be built, because its package is gone or it has no
                    // source directory, is logged and skipped, so one bad package does not abort
                    // the whole refresh.
                    plugins.add(new Plugin(mContext, ri));
                } catch(Plugin.PluginCreationException pce) {
                    Xlog.e("PluginManager", "Exception occurs when create plugin." +pce);
                    Xlog.e("PluginManager", "ex.cause:" + pce.getCause());
                }
            }
        }
        this.plugins = plugins;
        // Returns the new count, the same value getPluginCount gives afterwards.
        return this.plugins.size();
    }

    public int getPluginCount() { return plugins.size(); }

    public Plugin<T> getPlugin(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getPluginCount() - 1, which
        // includes every position when no plugin passed the filters.
        return plugins.get(position);
    }
}
