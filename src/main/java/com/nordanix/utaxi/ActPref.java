package com.nordanix.utaxi;

import android.app.Activity;
import android.os.Bundle;

/**
 * Settings screen: hosts FragPref. FragPref starts its activities with its own
 * startActivityForResult, so their results come back to FragPref.onActivityResult.
 */
public class ActPref extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate must come first: it restores the saved fragments, which the null check
        // below relies on.
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores FragPref itself.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new FragPref()).commit();
    }
}
