package com.alvilix.bmui;

import java.util.HashMap;
import java.util.regex.Matcher;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Prints to different log sinks.<br>
 * These include the Banner Status Screen, the global and this step's log 
 * files, as well as the in-memory log.
 */
public class CMPrint {
	
	/**
	 * Temporary buffer that can be used to capture a part of the logging.
	 * It must be managed manually.
	 */
	public static StringBuilder tempLog = new StringBuilder();
	
	/**
	 * A buffer that captures all logging.
	 */
	public static StringBuilder globalLog = new StringBuilder();
	
	/**
	 * Buffer used to hold partial lines until a newline is found and the line is ready to be processed
	 */
	public static String bufferedLine = "";

	/**
	 * Buffer used to partial lines until a newline is found and status has to be printed
	 */
	public static String bufferedStatusLine = "";

	/**
	 * Patterns that need to be removed from the final output, to remove sensitive information. <br>
	 * Key is the regular expression to match, value is the replacement string.<br> 
	 * Replacement may contain capture-group references
	 */
	public static HashMap<String, String> passwordPatterns = new HashMap<String, String>();

	/**
	 * Handles the printing of information to the Status Screen. 
	 * The first portion of the line may be sent on the previous invocation.
	 * 
	 * This method buffers everything up until the last new line, and only passes this to the appender.
	 * The last partial line is buffered for future invocations. 
	 * @param text Text to be buffered, must be a String that was sent to the log at level WARN or higher
	 */
	public static void printStatus(String text) {
		if (!bufferedStatusLine.isEmpty()) {
			text = bufferedStatusLine + text;
		}

		// With no newline, lastIndexOf gives -1, so the index is 0 and the whole text is buffered
		// with nothing emitted; "ab\ncd" emits "ab\n" and keeps "cd".
		int lastNewLineIndex = text.lastIndexOf("\n") + 1;
		bufferedStatusLine = text.substring(lastNewLineIndex);
		text = text.substring(0, lastNewLineIndex);

		// HashMap order is unspecified, so overlapping patterns apply in no fixed order.
		for (String pattern : passwordPatterns.keySet()) {
			String replacement = passwordPatterns.get(pattern);
			text = text.replaceAll(pattern, replacement);
		}

		// The root level is restored to LOG_LEVEL, not to its value before this call.
		Logger.getRootLogger().setLevel(Level.OFF);
		Logger.getLogger("status").warn(text);
		Logger.getRootLogger().setLevel(CMResources.LOG_LEVEL);
	}

	/**
	 * Basic Print routine. Accepts a level at which we want to print the message.
	 * This method handles the sending of output to the different logs (console, 
	 * steps log, global log) as well as replacing all sensitive information.
	 * It does not add a CR.
	 * The trailing partial line is kept and prepended to the next message;
	 * the part already logged is then stripped again before logging.
	 * 
	 * @param message Message to print. Do not add newline character
	 * @param level Print priority level.
	 * From highest to lowest Off (highest), Fatal, Error, Warn, Info, Debug, Trace, All (lowest). 
	 * See log4j for more info
	 */
	public static void print(String message, Level level) {
		
		// Under the admin console nothing is recorded, not even in the in-memory buffers.
		if ((CMResources.PROPERTIES != null) && (CMResources.PROPERTIES.getProperty("banner.calledby.adminconsole") != null) && (CMResources.PROPERTIES.getProperty("banner.calledby.adminconsole").equals("yes"))) {                    
           return;
		}
		
		/**
		 *  In case of replaced string for [BMUI] we replace it for insensitive information.
		 */
		Matcher m = CMSshSession.BMUI_PATTERN.matcher(message);
		if (m.matches()) {
			// String.replace is literal, so "$" here is a plain character.
			message = message.replace(m.group(1), "[BMUI]$");
		}
		
		// Appended before the OFF check, so OFF messages still reach the buffers.
		tempLog.append(message);
		globalLog.append(message);
		
		if(level.equals(Level.OFF)) {
			return;
		}

		// Pass to current step log and global log
		
		String loggedFragment = null;
		if (!bufferedLine.isEmpty()) {
			message = bufferedLine + message;
			// The buffered fragment was already logged whole on the previous call; keep a trimmed
			// copy to strip it again below.
			loggedFragment = bufferedLine.trim();
		}
		
		int lastNewLineIndex = message.lastIndexOf("\n") + 1;
		bufferedLine = message.substring(lastNewLineIndex);

		for (String pattern : CMPrint.passwordPatterns.keySet()) {

			String replacement = CMPrint.passwordPatterns.get(pattern);
			message = message.replaceAll(pattern, replacement);
		}
		
		/**
		 * Remove duplicate string that might be present.
		 */
		if (loggedFragment != null) {
			// Strips up to the end of the first match of the already-logged fragment: previous
			// "foo\nba" keeps "ba", then "r\n" gives "bar\n" and logs only "r\n". If redaction
			// changed the fragment, nothing is stripped.
			int start = message.indexOf(loggedFragment);
			if (start>=0) {
				int end = start + loggedFragment.length();
				message = message.substring(end);
			}
		}
		
		Logger.getRootLogger().log(level, message);
		Logger.getLogger("global").log(level, message);
		Logger.getLogger("upgrade").log(level, message);
		Logger.getLogger("step").log(level, message);
		
		if (level.toInt() >= Level.WARN.toInt()) {
			// printStatus emits up to the last newline and holds a partial line for a later call.
			printStatus(message);
		}
	}

}
