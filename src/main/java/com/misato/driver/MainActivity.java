package com.misato.driver;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor's BridgeActivity supplies all behavior; this subclass adds nothing.
 */
public class MainActivity extends BridgeActivity {}
