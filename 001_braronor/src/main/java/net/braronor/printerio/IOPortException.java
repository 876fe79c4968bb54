/*
 * Checked exception for port failures that also records whether the port was already in use; the
 * one-argument constructor records false.
 */
package net.braronor.printerio;

public class IOPortException extends Exception {

	private final boolean m_isPortInUseFailure;

	public IOPortException(String message) {
		super(message);
		m_isPortInUseFailure = false;
	}

	public IOPortException(boolean isPortInUseFailure, String message) {
		super(message);
		m_isPortInUseFailure = isPortInUseFailure;
	}

	public boolean getIsPortInUseFailure() {
		return m_isPortInUseFailure;
	}
}
