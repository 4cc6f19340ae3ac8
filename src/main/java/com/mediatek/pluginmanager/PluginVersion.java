/*
 * Parses a host version of one to three dot-separated decimal numbers into major, minor and patch
 * parts, filling missing parts with 0, and decides whether a plugin's version string is
 * compatible. isValidVersion gates both the constructor and isCompatible, so Integer.parseInt only
 * ever sees digit runs. A run too large for an int still throws NumberFormatException.
 */
package com.mediatek.pluginmanager;

import com.mediatek.xlog.Xlog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PluginVersion {
    private final int majorVersion;
    private final int minorVersion;
    private final int patchVersion;

    PluginVersion(String version) {
        if(isValidVersion(version) == false) {
            throw new IllegalArgumentException(
                    "Version parameter (" + version + ") is not valid.");
        }

        // "1.2" splits into ["1", "2"], giving major 1, minor 2 and patch 0.
        String [] verArray = version.split("\\.");
        switch(verArray.length) {
        case 1:
            majorVersion = Integer.parseInt(verArray[0]);
            minorVersion = 0;
            patchVersion = 0;
            break;
        case 2:
            majorVersion = Integer.parseInt(verArray[0]);
            minorVersion = Integer.parseInt(verArray[1]);
            patchVersion = 0;
            break;
        case 3:
            majorVersion = Integer.parseInt(verArray[0]);
            minorVersion = Integer.parseInt(verArray[1]);
            patchVersion = Integer.parseInt(verArray[2]);
            break;
        default:
            throw new IllegalArgumentException("Version parameter ("
                    + version + ") with size being " + verArray.length + " is not valid.");
        }
    }

    /**
     * Compares only the major number. Against host "2.0.1", plugin "2.5" is compatible and "3" is
     * not. Minor and patch are ignored, and null or malformed input returns false.
     */
    boolean isCompatible(String pluginVersion){
        if(isValidVersion(pluginVersion)) {
            String [] pluginVerArray = pluginVersion.split("\\.");
            if(pluginVerArray.length >= 1) {
                int tmpMajorVer = Integer.parseInt(pluginVerArray[0]);
                Xlog.d("PluginManager.Version", "Host mMajorVersion = " + majorVersion
                                + "; plugin major version = " + tmpMajorVer);
                if(tmpMajorVer == majorVersion) {
                    return true;
                }
            }
        } else {
            Xlog.d("PluginManager.Version", "'" + pluginVersion
                                    + "' is not a valid version format string.");
        }
        return false;
    }

    static boolean isValidVersion(String version) {
        if(version != null && !version.isEmpty()) {
            /* One to three dot-separated numbers. */
            Pattern verPattern = Pattern.compile("^(\\d+(\\.\\d+){0,2})$");
            Matcher matcher = verPattern.matcher(version);
            if(matcher.find() == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the text from the parsed parts, so host "2" prints as "2.0.0".
     */
    String getString() {
        return 
               (majorVersion == -1 ? "-1" : majorVersion) +
               (minorVersion == -1 ? "" : "." + minorVersion) +
               (patchVersion == -1 ? "" : "." + patchVersion);
    }
}
