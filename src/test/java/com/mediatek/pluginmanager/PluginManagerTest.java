/*
 * Tests how PluginManager finds plugin packages for an action: PluginHostExample installs a plugin
 * package into the Robolectric application and runs a host over it. The tests cover a full run,
 * the major-version match, the requested-permission check, the signer check and the errors of
 * createPluginObject.
 */
package com.mediatek.pluginmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import example.PluginHostExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    static final String PLUGIN = "com.example.plugin";
    static final String CLASS = PluginHostExample.GreetingPlugin.class.getName();
    /**
     * The signature each installed plugin carries; the tests pass it as a permitted signer.
     */
    static final Signature PERMITTED = new Signature("0a0b0c");

    final Application app = RuntimeEnvironment.getApplication();

    int count(PluginManager<Object> manager) {
        return manager.getPluginCount();
    }

    @Test
    public void appCreatesThePluginObjectReadsMetaDataAndInflates() throws Exception {
        PluginHostExample.installPlugin(app, PLUGIN, "1.2", CLASS, PERMITTED);
        PluginHostExample.Result result = PluginHostExample.run(app);
        // The plugin object's context belongs to the plugin package, not to the host app.
        assertEquals(PLUGIN, result.plugin.context.getPackageName());
        assertEquals("Greeting", result.label);
        assertNotNull(result.view);
        assertEquals(7, result.menu.size());
    }

    @Test
    public void versionMustShareTheHostsMajorVersion() {
        PluginHostExample.installPlugin(app, PLUGIN, "2.1", CLASS, PERMITTED);
        // Plugin 2.1 is rejected by host 1.0 and accepted by host 2.0, so the minor numbers need
        // not match.
        assertEquals(0, count(PluginManager.create(app, PluginHostExample.ACTION, "1.0")));
        assertEquals(1, count(PluginManager.create(app, PluginHostExample.ACTION, "2.0")));
    }

    @Test
    public void checkedPermissionsExcludeAPluginAskingForOneTheCallerLacks() {
        PluginHostExample.installPlugin(app, PLUGIN, "1.0", CLASS, PERMITTED,
                android.Manifest.permission.CAMERA);
        assertEquals(1, count(PluginManager.create(app, PluginHostExample.ACTION, false)));
        // The plugin asks for CAMERA. With the permission check off it counts. With the check on
        // it is dropped until the app holds CAMERA.
        assertEquals(0, count(PluginManager.create(app, PluginHostExample.ACTION, true)));
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        assertEquals(1, count(PluginManager.create(app, PluginHostExample.ACTION, true)));
    }

    @Test
    public void checkedSignaturesAcceptOnlyPermittedSigners() {
        PluginHostExample.installPlugin(app, PLUGIN, "1.0", CLASS, PERMITTED);
        assertEquals(1, count(PluginManager.create(app, PluginHostExample.ACTION, false, true,
                new Signature("ffff"), PERMITTED)));
        // A plugin is accepted only when PERMITTED is among the given signatures. An unrelated
        // signature alone, or none at all, gives no plugins.
        assertEquals(0, count(PluginManager.create(app, PluginHostExample.ACTION, false, true,
                new Signature("ffff"))));
        assertEquals(0, count(PluginManager.create(app, PluginHostExample.ACTION, false, true)));
    }

    @Test
    public void objectCreationFailsWithoutPluginOrClassMetaData() throws Exception {
        try {
            PluginManager.createPluginObject(app, PluginHostExample.ACTION);
            fail("created an object without a plugin");
        } catch (Plugin.ObjectCreationException expected) {
            assertTrue(expected.getMessage().contains("No such plugin"));
        }
        // Now the plugin exists but its class meta-data is null, which also fails object creation.
        PluginHostExample.installPlugin(app, PLUGIN, "1.0", null, PERMITTED);
        try {
            PluginManager.createPluginObject(app, PluginHostExample.ACTION);
            fail("created an object without class meta-data");
        } catch (Plugin.ObjectCreationException expected) {
        }
    }
}
