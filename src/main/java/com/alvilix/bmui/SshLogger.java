package com.alvilix.bmui;

import org.apache.log4j.Level;

/**
 * JSch's logger, installed by CMSshSession when parameter.debugLevel is TRACE. Every JSch message
 * is printed through CMPrint at TRACE, one a line.
 */
public class SshLogger implements com.jcraft.jsch.Logger {

	public boolean isEnabled(int level) {
		return true;
	}

	public void log(int level, String message) {
		CMPrint.print("\n" + message, Level.TRACE);
	}
}
