/*
 * Stand-in for the platform's IAmsPlusLaunchRecord interface, which no registry serves: the
 * activity manager's view of one activity launch.
 */
package com.mediatek.common.amsplus;

import android.content.Intent;

import java.util.ArrayList;

public interface IAmsPlusLaunchRecord {
    IAmsPlusProcessRecord getLaunchedProcess();

    IAmsPlusProcessRecord getWaitProcess();

    ArrayList<IAmsPlusProcessRecord> getRecords();

    Intent getIntent();

    boolean isLaunchingHomeActivity();
}
