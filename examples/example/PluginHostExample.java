/*
 * Example: an app that uses plugins. It finds the plugins that answer its intent action, creates
 * the first plugin's object through the object's Context constructor, reads the plugin's
 * meta-data, and inflates a layout and a menu through the plugin inflaters. The plugin package and
 * its class are the plugin's; the example supplies them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.android.internal.view.menu.MenuBuilder;
import com.mediatek.pluginmanager.Plugin;
import com.mediatek.pluginmanager.PluginLayoutInflater;
import com.mediatek.pluginmanager.PluginManager;
import com.mediatek.pluginmanager.PluginMenuInflater;

public class PluginHostExample {
    /**
     * The host queries with this action, and installPlugin adds this same action as the service's
     * intent filter. The two must match or no plugin is found.
     */
    public static final String ACTION = "com.example.host.action.PLUGIN";

    /** The plugin's class: it keeps the plugin package's Context it is created with. */
    public static class GreetingPlugin {
        public final Context context;

        public GreetingPlugin(Context context) {
            this.context = context;
        }
    }

    /** The app's part: what it found and made of the first plugin. */
    public static class Result {
        public GreetingPlugin plugin;
        public String label;
        public View view;
        public Menu menu;
    }

    public static Result run(Context app) throws Plugin.ObjectCreationException {
        // The manager is given version "1.0". installPlugin writes the plugin's own version into
        // the service meta-data under "version".
        PluginManager<GreetingPlugin> manager = PluginManager.create(app, ACTION, "1.0");
        // Only the first plugin found is used. run expects installPlugin to have installed at
        // least one plugin under ACTION.
        Plugin<GreetingPlugin> plugin = manager.getPlugin(0);
        Result result = new Result();
        result.plugin = plugin.createObject();
        // installPlugin writes "label" as "Greeting".
        result.label = plugin.getMetaDataValueString("label");
        // The layout inflater gets the plugin's Context, while the menu inflater below gets the
        // app's Context.
        result.view = new PluginLayoutInflater(plugin.getContext())
                .inflate(android.R.layout.simple_list_item_1, null);
        result.menu = new MenuBuilder(app);
        new PluginMenuInflater(app).inflate(com.android.internal.R.menu.webview_copy, result.menu);
        return result;
    }

    /** The plugin package as the package manager has it installed; className may be null. */
    public static void installPlugin(Context app, String pkg, String version, String className,
            Signature signature, String... permissions) {
        PackageManager pm = app.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        info.signatures = new Signature[] {signature};
        info.requestedPermissions = permissions;
        // The package is installed first, then the service is added to it, then the filter is
        // added to that service. Each step names what the one before created.
        shadowOf(pm).installPackage(info);
        ComponentName service = new ComponentName(pkg, pkg + ".PluginService");
        ServiceInfo si = shadowOf(pm).addServiceIfNotPresent(service);
        si.metaData = new Bundle();
        si.metaData.putString("version", version);
        // A null className is stored as it is.
        si.metaData.putString("class", className);
        si.metaData.putString("label", "Greeting");
        // The meta-data is put on the returned ServiceInfo, and it is stored with this call.
        shadowOf(pm).addOrUpdateService(si);
        shadowOf(pm).addIntentFilterForService(service, new IntentFilter(ACTION));
    }
}
