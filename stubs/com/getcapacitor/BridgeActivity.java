package com.getcapacitor;

import android.app.Activity;

/**
 * Stand-in for Capacitor's BridgeActivity, whose runtime and hosted web app are not part of this
 * project: a plain Activity, so that MainActivity starts.
 */
public class BridgeActivity extends Activity {}
