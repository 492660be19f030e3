/*
 * Exercises CMInstaller on the shipped instruction sets and on small sets written into the
 * temporary folder, using the host TestHome configures wherever an RC or Wait line needs a shell;
 * sets without those lines run with no session at all. CMResources.SESSION and both restart
 * records are static and outlive a test, so the @After hook clears them between tests.
 */
package com.alvilix.bmui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The interpreter on instruction sets, against the stand-in host where a shell is needed.
 */
public class CMInstallerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void closeSession() {
		// openSession opens a session only while SESSION is null, so without this reset the next
		// test would reuse this test's shell; destroying it first closes it before the reference
		// is dropped.
		if (CMResources.SESSION != null) {
			CMResources.SESSION.destroy();
		}
		CMResources.SESSION = null;
		// A leftover record could make beginInstallation in the next test resume mid-file whenever
		// the checksum matches.
		CMResources.RESTART_INFO = null;
		CMResources.CURR_UPG_RESTART_INFO = null;
	}

	static String read(File f) throws IOException {
		// Package-private so the other test classes read outputs through it too; decodes with the
		// default charset.
		return new String(Files.readAllBytes(f.toPath()));
	}

	private static File write(File dir, String name, String... lines) throws IOException {
		// Files.write ends every line, the last one included, with the line separator, and the
		// path comes back as a File.
		return Files.write(new File(dir, name).toPath(), Arrays.asList(lines)).toFile();
	}

	private static int run(File dir, String name, String... lines) throws IOException {
		// Returns beginInstallation's status: 0 when the file ran to its end, -1 at the first
		// failure.
		return new CMInstaller(write(dir, name, lines).getPath()).beginInstallation();
	}

	/** Whether this JVM still holds the file open. */
	private static boolean held(File f) throws IOException {
		// Relies on Linux's /proc, where each entry of /proc/self/fd links to a file this process
		// has open; canonical paths resolve those links for the comparison.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalPath().equals(f.getCanonicalPath())) {
				return true;
			}
		}
		return false;
	}

	private static String property(String key) {
		return CMResources.PROPERTIES.getProperty(key);
	}

	@Test
	public void upgradeSetRunsEveryInstructionThroughTheTargetShell() throws Exception {
		TestHome h = new TestHome(folder.getRoot(), "banner.prepost.upgrade.path=" + new File(folder.getRoot(), "prepost"),
				"banner.login.BANINST1_PASSWORD=u_pick_it", "banner.host.temp.dir=" + folder.getRoot() + "/logs").load();
		File upgrade = new File(h.staging, "gen80600u");
		upgrade.mkdirs();
		// Passing false for ownerOnly opens the directory to every user, as the shell on the
		// target writes notes.txt and login.sql here.
		upgrade.setWritable(true, false);
		// Both defines carry the placeholder; the run unmasks login.sql for gostage and must leave
		// exactly this text behind.
		String masked = "define BANINST1_PASSWORD = '#UPDATEME#'\ndefine OTHER_PASSWORD = '#UPDATEME#'\n";
		Files.write(new File(upgrade, "login.sql").toPath(), masked.getBytes());
		CMResources.PROPERTIES.setProperty("banner.current.upgrade", "gen80600u");
		// A flag pair: "" lets lines carrying the key run and "DNR" turns them off, since
		// beginInstallation skips a line whose substituted text starts with DNR.
		CMResources.PROPERTIES.setProperty("banner.install.dbinstall", "");
		CMResources.PROPERTIES.setProperty("banner.install.nodbinstall", "DNR");
		// Any value but "yes" keeps restart bookkeeping on; each INCLUDE puts this value back
		// after its nested run, so it still reads "no" at the end.
		CMResources.PROPERTIES.setProperty("banner.inside.include", "no");

		assertEquals(0, new CMInstaller(h.inst + File.separator + "gen80600u.inst").beginInstallation());

		String translated = read(new File(CMResources.LOG_DIR, "gen80600u.inst"));
		assertTrue(translated.contains("INCLUDE post_inst_upgrade_db.inst\nRC exit"));
		// The sed output path has been rewritten to the configured host temp directory.
		assertTrue(translated.contains("RC sed 's/old/new/' notes.txt > " + folder.getRoot() + "/logs/notes.txt"));
		assertEquals("a new line\n\n", read(new File(upgrade, "notes.txt")));
		// The first ssh block answered its password prompt, the second (key file found) did not.
		assertTrue(CMPrint.globalLog.indexOf("reply=secret") != -1);
		assertTrue(CMPrint.globalLog.indexOf("never sent") == -1);
		assertEquals("", property("banner.ssh.passwordless"));
		assertEquals("DNR", property("banner.ssh.nopasswordless"));
		// gostage saw the real password (SQL_GOSTAGE1_CHECK), and login.sql is masked again.
		assertEquals(masked, read(new File(upgrade, "login.sql")));
		// MASK copies login.sql_orig back over login.sql but leaves the copy in place.
		assertTrue(new File(upgrade, "login.sql_orig").exists());
		assertNull(property("banner.gostage.inprogress"));
		assertEquals("yes", property("banner.test.post.db"));
		assertEquals("no", property("banner.inside.include"));
		assertNull(property("banner.test.db.skipped"));
		// DROPPROP dbinstall closed the section and reversed the pair set up above, so dbinstall
		// lines cannot run again in this run.
		assertEquals("DNR", property("banner.install.dbinstall"));
		assertEquals("", property("banner.install.nodbinstall"));
		assertNull(property("banner.test.db.again"));
		assertNull(property("banner.test.scratch"));
		assertEquals("yes", property("banner.upgrade.restartable"));
	}

	@Test
	public void shippedSetsReadAndWriteTheTargetRecord() throws Exception {
		// At TRACE, CMSshSession installs SshLogger, and the second key asks for the raw trace log
		// checked below.
		TestHome h = new TestHome(folder.getRoot(), "parameter.debugLevel=TRACE", "bmui.start.trace.log=yes").load();
		String inst = h.inst + File.separator;
		// getVersions clears both lists, runs the set and rebuilds them from the target's output:
		// upgrade entries read "<name> <version>" joined by newlines, and patches go to their own
		// key.
		assertEquals("general 8.5\nstudent 8.5", new CMInstaller(inst + "getversions.inst").getVersions());
		assertEquals("8.5", property("banner.general.installed.versions"));
		assertEquals("pcr-000100_gen80500", property("banner.patches.installed.versions"));
		// At TRACE the JSch log comes through SshLogger and the raw bytes go to bmui_trace.log.
		assertTrue(CMPrint.globalLog.indexOf("Authentication succeeded (publickey)") != -1);
		assertTrue(read(new File(CMResources.LOG_DIR, "bmui_trace.log")).contains("Start("));

		// Names the patch that the insert set records on the target.
		CMResources.PROPERTIES.setProperty("banner.gurpost.insert", "pcr-000101_gen80501");
		assertEquals(0, new CMInstaller(inst + "insertpatchversions.inst").beginInstallation());
		try {
			new CMInstaller(inst + "getversions.inst").getVersions();
			assertEquals("pcr-000100_gen80500\npcr-000101_gen80501", property("banner.patches.installed.versions"));
		} finally {
			// Runs in finally, so the target's installed.versions loses the inserted patch even
			// when the assertion fails, and later runs see the original record.
			run(h.inst, "forget.inst", "RC grep -v gen80501 ~/installed.versions > ~/v.tmp; mv ~/v.tmp ~/installed.versions", "Wait $");
		}

		File trz = new File(h.staging, "gen80600u.trz");
		// An empty, world-writable .trz named after banner.current.upgrade, for deletetrz.inst to
		// remove through the shell.
		trz.createNewFile();
		trz.setWritable(true, false);
		CMResources.PROPERTIES.setProperty("banner.current.upgrade", "gen80600u");
		assertEquals(0, new CMInstaller(inst + "deletetrz.inst").beginInstallation());
		assertFalse(trz.exists());

		// A password prompt with no property set gets an empty answer.
		assertEquals(0, run(h.inst, "ask.inst", "RC read -p 'Enter value for nosuch_password:' v; echo \"got=[$v]\"", "Wait $"));
		assertTrue(CMPrint.globalLog.indexOf("got=[]") != -1);

		// The interrupt file ends a wait at once.
		File interrupt = new File("/tmp/.esm/.bmui.restart.dmp");
		interrupt.getParentFile().mkdirs();
		interrupt.createNewFile();
		// The wait returns -1 at once rather than after the 30-second sleep, and the file is
		// consumed.
		assertEquals(-1, run(h.inst, "wait.inst", "RC sleep 30", "Wait $"));
		assertFalse(interrupt.exists());
	}

	@Test
	public void instructionsWithoutSessionAndTheirFailures() throws Exception {
		TestHome h = new TestHome(folder.getRoot()).load();
		File dir = folder.getRoot();
		// Seeds the captured output that CHK and VAL test; SHELL_CD_CHECK fails on this ls error.
		CMPrint.tempLog.append("ls: cannot access 'x': No such file or directory\n");
		// Traced: CHK fails, so banner.test.flag becomes DNR and its twin banner.test.noflag "",
		// letting the third line run and skipping the fourth; the fifth reads "dnr ..." once its
		// "+" is stripped and is skipped too, as the DNR check ignores case; UNMASK finds no
		// login.sql and returns 0. ADDPROP splits at the first "=" only, keeping " x=y" with its
		// space.
		assertEquals(0, run(dir, "ok.inst", "CHK SHELL_CD_CHECK banner.test.flag", "ADDPROP banner.test.a = x=y",
				"{banner.test.noflag}ADDPROP banner.test.ran=yes", "{banner.test.flag} ADDPROP banner.test.skipped=yes",
				" + dnr ADDPROP banner.test.skipped=yes", "MASK_UNMASKLOGINSQL UNMASK", "ADDPROP banner.test.gone=1",
				"REMOVEPROP banner.test.gone"));
		assertEquals("DNR", property("banner.test.flag"));
		assertEquals("", property("banner.test.noflag"));
		assertEquals(" x=y", property("banner.test.a"));
		assertEquals("yes", property("banner.test.ran"));
		assertNull(property("banner.test.skipped"));
		assertNull(property("banner.test.gone"));

		assertEquals(-1, run(dir, "val.inst", "VAL SHELL_CD_CHECK"));
		assertEquals("yes", property("banner.validation.failed"));
		// substituteKeys returns null for an unknown key, which ends the run.
		assertEquals(-1, run(dir, "key.inst", "RC echo {banner.no.such.key}"));
		assertEquals(-1, run(dir, "unknown.inst", "FROB x"));
		// A missing file makes the CMInstSet constructor throw, which comes back as -1.
		assertEquals(-1, new CMInstaller(dir + "/missing.inst").beginInstallation());
		// None of these lines needed a shell, so no session was opened.
		assertNull(CMResources.SESSION);
		// An included set's failure fails the including one; banner.inside.include is put back.
		write(h.inst, "bad.inst", "ADDPROP banner.test.inside={banner.inside.include}", "FROB");
		assertEquals(-1, run(dir, "include.inst", "INCLUDE bad.inst"));
		assertEquals("yes", property("banner.test.inside"));
		// Unset before the include, so it is removed again rather than left "yes".
		assertNull(property("banner.inside.include"));
	}

	@Test
	public void restartRecordResumesAtTheFailedInstruction() throws Exception {
		TestHome h = new TestHome(folder.getRoot()).load();
		write(h.inst, "restart.inst", "ADDPROP banner.upgrade.restartable=yes", "ADDPROP banner.test.first=yes", "", "# comment",
				"ADDPROP banner.test.second=yes", "+ ADDPROP banner.test.third=yes", "+ VAL {banner.test.case}");
		String path = CMResources.PATH_TO_PROP_FILES;
		// The CMRestartInfo setters act only while this key is set.
		CMResources.PROPERTIES.setProperty("banner.cmrestartinfo.methods.enabled", "");
		// A non-null record, outside an include, turns bookkeeping on; its checksum of this file
		// lets the saved copy resume it later.
		CMResources.CURR_UPG_RESTART_INFO = new CMRestartInfo(CMRestartInfo.md5sum(path, "restart.inst"), "general 8.6");
		// No such case, so the final VAL fails.
		CMResources.PROPERTIES.setProperty("banner.test.case", "NO_SUCH_CASE");
		assertEquals(-1, new CMInstaller(path + "restart.inst").beginInstallation());
		CMRestartInfo info = CMResources.CURR_UPG_RESTART_INFO;
		assertEquals(4, info.getLineNumber());
		assertEquals(2, info.getOffset());
		assertEquals("+ VAL {banner.test.case}", info.getInstruction());

		assertEquals(0, info.saveObject(path));
		CMResources.RESTART_INFO = CMRestartInfo.retrieveObject(path);
		assertEquals(info.toString(), CMResources.RESTART_INFO.toString());
		// retrieveObject must not leave the saved record open.
		assertFalse(held(new File(path, "../restart/restart.info")));
		CMResources.PROPERTIES.setProperty("banner.test.case", "SHELL_CD_CHECK");
		// Removed so the resumed run can show that it skipped everything before the saved start.
		CMResources.PROPERTIES.removeProperty("banner.test.first");
		assertEquals(0, new CMInstaller(path + "restart.inst").beginInstallation());
		assertNull(property("banner.test.first"));
		assertEquals("yes", property("banner.test.third"));

		// After post_db_code_install the file runs from the top.
		CMResources.RESTART_INFO.setStep("post_db_code_install");
		// Step post_db_code_install disables the resume, so the run starts from the top.
		assertEquals(0, new CMInstaller(path + "restart.inst").beginInstallation());
		assertEquals("yes", property("banner.test.first"));

		// The setters do nothing without banner.cmrestartinfo.methods.enabled.
		CMResources.PROPERTIES.removeProperty("banner.cmrestartinfo.methods.enabled");
		info.setLineNumber(99);
		assertEquals(4, info.getLineNumber());
		CMRestartInfo.deleteObject(path);
		// After deleteObject no record is found and retrieveObject returns null.
		assertNull(CMRestartInfo.retrieveObject(path));
	}
}
