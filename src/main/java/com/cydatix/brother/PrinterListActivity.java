/*
 * Shows the printer list fragment in the shared main_activity layout, passing the "port" extra on
 * as a fragment argument. The activity itself only hosts the fragment and closes on Up.
 */
package com.cydatix.brother;

import android.os.Bundle;

import com.cydatix.brother.fragments.PrinterListFragment;
import com.cydatix.connect.R;
import com.cydatix.ui.BaseActivity;

/**
 * Hosts the printer search for the "port" extra; the chosen printer is this activity's result.
 */
public class PrinterListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy in the container.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // A missing extra is passed on as null.
            arguments.putString("port", getIntent().getStringExtra("port"));
            PrinterListFragment fragment = new PrinterListFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, fragment, PrinterListFragment.TAG)
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
