/*
 * On creation, runs the database structure upgrade and then the data upgrade through
 * CompatibilityManager, always in that order.
 */
package com.garrovik.garrovik.activities;

import android.os.Bundle;

import com.garrovik.garrovik.ufs.location.CompatibilityManager;

public class UpgradeActivity extends HandledActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CompatibilityManager.upgradeDatabaseStructure(this);

        CompatibilityManager.upgradeData(this);
    }
}
