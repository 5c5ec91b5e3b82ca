/*
 * Contract with one callback, iapCall, for implementing classes to provide.
 */
package com.prilaria.scanner.smsc.pro;

public interface MainInterface {
	public void iapCall();

}
