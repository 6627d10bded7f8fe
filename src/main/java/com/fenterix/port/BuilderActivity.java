package com.fenterix.port;

import android.app.Activity;

/** PLACEHOLDER: being written. */
public class BuilderActivity extends Activity {
}
