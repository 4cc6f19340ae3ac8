/*
 * Stand-in for the platform's IAmsPlusProcessRecord interface, which no registry serves: the
 * activity manager's view of one process record.
 */
package com.mediatek.common.amsplus;

public interface IAmsPlusProcessRecord {
    String getPackageName();

    int getPid();

    int getAdj();

    long getPauseAppMemUsage();

    long getPause3DUsage();

    boolean isLowMemory();

    void setKilledLTK(boolean killed);
}
