package com.weldanor.h5game;

import android.app.Activity;

/**
 * Base of the app's full-screen activities.
 */
public class BaseActivity extends Activity {
}
