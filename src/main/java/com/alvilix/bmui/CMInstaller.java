package com.alvilix.bmui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Level;

/**
 * Runs one instruction set file: CMInstSet translates it, and each line is then resolved against
 * CMResources.PROPERTIES and carried out, the shell commands through CMResources.SESSION, which
 * is opened on first use and kept for the rest of the run.
 */
public class CMInstaller {

	private String instSetFile;

	public CMInstaller(String instSetFile) {
		this.instSetFile = instSetFile;
	}

	/**
	 * Returns 0 when the file ran to its end, -1 when an instruction failed.
	 */
	public int beginInstallation() {
		File file = new File(instSetFile);
		boolean included = "yes".equals(CMResources.PROPERTIES.getProperty("banner.inside.include"));
		// A restart record resumes the upgrade's own file (same checksum) at the saved line. After
		// post_db_code_install the file runs from the top with the db and code sections off.
		int fromLine = 0;
		if (CMResources.RESTART_INFO != null && !included && !"post_db_code_install".equals(CMResources.RESTART_INFO.getStep())
				&& CMResources.RESTART_INFO.getCheckSum().equals(CMRestartInfo.md5sum(file.getParent(), file.getName()))) {
			fromLine = CMResources.RESTART_INFO.getLineNumber();
			CMPrint.print("\nResuming " + file.getName() + " at line " + fromLine + ": " + CMResources.RESTART_INFO.getInstruction() + "\n", Level.WARN);
		}
		CMInstSet instSet;
		try {
			instSet = new CMInstSet(instSetFile, fromLine);
		} catch (Exception e) {
			CMPrint.print("\n" + e.getMessage() + "\n", Level.FATAL);
			return -1;
		}
		// Restart line numbers index this saved, translated list.
		instSet.saveInstSet(CMResources.LOG_DIR, file.getName());

		boolean bookkeeping = CMResources.CURR_UPG_RESTART_INFO != null && !included;
		int instructionStart = fromLine;
		String line;
		while ((line = instSet.nextInstruction()) != null) {
			int index = instSet.getInstructionNumber() - 1;
			if (line.trim().isEmpty() || line.trim().startsWith("#")) {
				continue;
			}
			// A "+" line continues the instruction above it, so a generated block restarts whole.
			if (!line.trim().startsWith("+")) {
				instructionStart = index;
			}
			if (bookkeeping) {
				CMResources.CURR_UPG_RESTART_INFO.setLineNumber(instructionStart);
				CMResources.CURR_UPG_RESTART_INFO.setOffset(index - instructionStart);
				CMResources.CURR_UPG_RESTART_INFO.setInstruction(line);
			}
			String command = CMResources.PROPERTIES.substituteKeys(line);
			if (command == null) {
				return -1;
			}
			command = command.trim();
			if (command.startsWith("+")) {
				command = command.substring(1).trim();
			}
			// A {flag} holding "DNR" turns its line off.
			if (command.toUpperCase().startsWith("DNR")) {
				continue;
			}
			String[] parts = command.split("\\s+", 2);
			String argument = parts.length > 1 ? parts[1] : "";
			if (execute(parts[0], argument, line) != 0) {
				CMPrint.print("\nFailed at line " + index + " of " + file.getName() + ": " + line + "\n", Level.FATAL);
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Runs the file as beginInstallation does, then reads the banner.<name>.installed.versions
	 * lines that the target printed. Returns banner.upgrades.installed.versions, or null when the
	 * run failed.
	 */
	public String getVersions() {
		CMResources.PROPERTIES.setProperty("banner.patches.installed.versions", "");
		CMResources.PROPERTIES.setProperty("banner.upgrades.installed.versions", "");
		if (beginInstallation() != 0) {
			return null;
		}
		Pattern installed = Pattern.compile("^banner\\.([^=\\s]+)\\.installed\\.versions=(.*)$", Pattern.MULTILINE);
		Matcher m = installed.matcher(CMPrint.tempLog.toString());
		while (m.find()) {
			String name = m.group(1);
			String value = m.group(2).trim();
			CMResources.PROPERTIES.appendProperty("banner." + name + ".installed.versions", value);
			if (!name.equals("patches") && !name.equals("upgrades")) {
				CMResources.PROPERTIES.appendProperty("banner.upgrades.installed.versions", name + " " + value);
			}
		}
		return CMResources.PROPERTIES.getProperty("banner.upgrades.installed.versions");
	}

	private int execute(String instruction, String argument, String line) {
		switch (instruction.toUpperCase()) {
		case "RC":
			if (openSession() != 0) {
				return -1;
			}
			CMResources.SESSION.runCommand(argument);
			return 0;
		case "WAIT":
			CMResources.PROPERTIES.setProperty("banner.bmui.prompt.wait", argument);
			if (openSession() != 0) {
				return -1;
			}
			return CMResources.SESSION.waitFor(argument);
		case "CLEAR":
			CMPrint.tempLog.setLength(0);
			return 0;
		case "VAL":
			if (CMResources.VALIDATE.validate(argument.trim(), CMPrint.tempLog.toString()) == -1) {
				CMResources.PROPERTIES.setProperty("banner.validation.failed", "yes");
				return -1;
			}
			return 0;
		case "CHK":
			// On a pass the key is "" and its "no" twin "DNR"; on a failure the reverse.
			String[] check = argument.trim().split("\\s+");
			String key = check[1];
			String twin = key.substring(0, key.lastIndexOf('.') + 1) + "no" + key.substring(key.lastIndexOf('.') + 1);
			boolean passed = CMResources.VALIDATE.validate(check[0], CMPrint.tempLog.toString()) == 0;
			CMResources.PROPERTIES.setProperty(key, passed ? "" : "DNR");
			CMResources.PROPERTIES.setProperty(twin, passed ? "DNR" : "");
			return 0;
		case "DISPLAY":
			CMPrint.print("\n" + argument, Level.INFO);
			return 0;
		case "ADDPROP":
			String[] property = argument.split("=", 2);
			CMResources.PROPERTIES.setProperty(property[0].trim(), property.length > 1 ? property[1] : "");
			return 0;
		case "REMOVEPROP":
			CMResources.PROPERTIES.removeProperty(argument.trim());
			return 0;
		case "DROPPROP":
			// The end of an install section: its flagged lines do not run again in this run.
			CMResources.PROPERTIES.setProperty("banner.install." + argument.trim(), "DNR");
			CMResources.PROPERTIES.setProperty("banner.install.no" + argument.trim(), "");
			return 0;
		case "INCLUDE":
			String insideInclude = CMResources.PROPERTIES.getProperty("banner.inside.include");
			CMResources.PROPERTIES.setProperty("banner.inside.include", "yes");
			int status = new CMInstaller(CMResources.PATH_TO_PROP_FILES + argument.trim()).beginInstallation();
			if (insideInclude == null) {
				CMResources.PROPERTIES.removeProperty("banner.inside.include");
			} else {
				CMResources.PROPERTIES.setProperty("banner.inside.include", insideInclude);
			}
			return status;
		case "MASK_UNMASKLOGINSQL":
			return maskUnmaskLoginSql(argument.trim());
		default:
			CMPrint.print("\nUnknown instruction " + instruction + " in line: " + line + "\n", Level.FATAL);
			return -1;
		}
	}

	/**
	 * Opens CMResources.SESSION on first use and reads the login text up to the first prompt.
	 */
	private static int openSession() {
		if (CMResources.SESSION != null) {
			return 0;
		}
		try {
			CMResources.SESSION = new CMSshSession(CMResources.PROPERTIES.getProperty("banner.host.name"),
					CMResources.PROPERTIES.getProperty("banner.host.user"), CMResources.PROPERTIES.getProperty("banner.host.password"));
		} catch (Exception e) {
			CMPrint.print("\nCould not open the SSH session: " + e.getMessage() + "\n", Level.FATAL);
			return -1;
		}
		return CMResources.SESSION.waitFor("$");
	}

	/**
	 * UNMASK keeps login.sql as login.sql_orig and writes the banner.login.<NAME>_PASSWORD values
	 * into its define lines, for gostage; MASK puts login.sql_orig back. No login.sql is no error.
	 */
	private static int maskUnmaskLoginSql(String mode) {
		String stagingPath = CMResources.PROPERTIES.getProperty(SystemUtils.IS_OS_WINDOWS ? "banner.staging.path.windows" : "banner.staging.path");
		File loginSql = new File(stagingPath + File.separator + CMResources.PROPERTIES.getProperty("banner.current.upgrade") + File.separator + "login.sql");
		File origLoginSql = new File(loginSql.getPath() + "_orig");
		try {
			if (mode.equalsIgnoreCase("MASK")) {
				if (origLoginSql.exists()) {
					CMProperties.copyFile(origLoginSql, loginSql);
				}
				return 0;
			}
			if (!loginSql.exists()) {
				return 0;
			}
			CMProperties.copyFile(loginSql, origLoginSql);
			BufferedReader br = new BufferedReader(new FileReader(origLoginSql));
			String outputLine = "";
			String line;
			while ((line = br.readLine()) != null) {
				Matcher m = CMProperties.PASSWORD_DEFINE_PATTERN.matcher(line);
				if (m.matches() && CMResources.PROPERTIES.getProperty("banner.login." + m.group(1)) != null) {
					line = line.substring(0, m.start(2)) + CMResources.PROPERTIES.getProperty("banner.login." + m.group(1)) + line.substring(m.end(2));
				}
				outputLine = outputLine + line + "\n";
			}
			br.close();
			PrintWriter pw = new PrintWriter(loginSql);
			pw.print(outputLine);
			pw.close();
		} catch (IOException e) {
			CMPrint.print("\n" + e.getMessage() + "\n", Level.FATAL);
			return -1;
		}
		return 0;
	}
}
