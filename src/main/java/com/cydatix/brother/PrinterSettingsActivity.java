/*
 * Shows the printer settings fragment in the shared main_activity layout and closes on Up.
 */
package com.cydatix.brother;

import android.os.Bundle;

import com.cydatix.brother.fragments.PrinterSettingsFragment;
import com.cydatix.connect.R;
import com.cydatix.ui.BaseActivity;

/**
 * Hosts the printer settings.
 */
public class PrinterSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // Only on first creation, because after recreation the fragment manager has already
        // restored the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, new PrinterSettingsFragment(), PrinterSettingsFragment.TAG)
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
