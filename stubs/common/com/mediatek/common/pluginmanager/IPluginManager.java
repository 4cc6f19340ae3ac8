/*
 * Stand-in for the platform's plugin-manager type, which no registry serves. Nothing calls it
 * through this type, so it declares no members.
 */
package com.mediatek.common.pluginmanager;

public interface IPluginManager {
}
