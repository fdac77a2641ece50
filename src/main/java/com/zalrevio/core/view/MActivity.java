/*
 * Base activity whose only addition is a TAG set to the subclass's simple name.
 */
package com.zalrevio.core.view;

import android.app.Activity;

/**
 * Activity 基类.
 */
public class MActivity extends Activity {

    public String TAG = getClass().getSimpleName();
}
