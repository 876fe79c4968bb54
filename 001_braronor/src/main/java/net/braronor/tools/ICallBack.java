/*
 * Single-method callback whose work may fail with a JposException.
 */
package net.braronor.tools;

import jpos.JposException;

public interface ICallBack {
	void callback() throws JposException;
}
