/*
 * Capacitor app entry activity, taking all behaviour from BridgeActivity.
 */
package com.mellalix.myconfig;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
