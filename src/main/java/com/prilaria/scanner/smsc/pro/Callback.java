/*
 * Declares one no-argument action, run, for callers to implement and invoke.
 */
package com.prilaria.scanner.smsc.pro;

public interface Callback {
	public void run();
}
