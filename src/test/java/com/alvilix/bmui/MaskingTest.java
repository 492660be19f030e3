/*
 * Checks that passwords are masked wherever a run writes them. CMPrint output is captured from
 * both the root logger and the status logger, and extra pattern::::replacement rules are read from
 * masked.patterns in the prepost folder. BmuiMain.maskInstallProperties is expected to star out
 * password values in install.properties and to reset password defines in the current upgrade's
 * login.sql to #UPDATEME#. The private maskLogFiles masks the .lst files of that upgrade's staging
 * folder. removeLoginSqlFiles deletes leftover login copies but keeps the upgrade's own login.sql.
 */
package com.alvilix.bmui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Password masking of what is printed and of the files a run leaves, and the login.sql clean-up.
 */
public class MaskingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void printedOutputIsMasked() throws Exception {
		File prepost = folder.newFolder("prepost");
		// Any topsecret word is rewritten to [hidden], as the last console assertion shows.
		Files.write(new File(prepost, "masked.patterns").toPath(), Arrays.asList("topsecret\\w*::::[hidden]"));
		new TestHome(folder.getRoot(), "banner.prepost.upgrade.path=" + prepost).load();
		StringWriter console = new StringWriter();
		StringWriter status = new StringWriter();
		// With the bare %m layout the console captures text exactly as it was printed, so the
		// assertions can match on whole lines.
		Logger.getRootLogger().removeAllAppenders();
		Logger.getRootLogger().addAppender(new WriterAppender(new PatternLayout("%m"), console));
		Logger.getRootLogger().setLevel(Level.ALL);
		Logger.getLogger("status").addAppender(new WriterAppender(new PatternLayout("%m%n"), status));
		// At WARN only the two warning prints reach the status writer, and %n ends each event with
		// its own newline.
		Logger.getLogger("status").setLevel(Level.WARN);
		try {
			CMPrint.print("\n$ sqlplus baninst1/pw1@prod @gostage\nexport DFLT_BANINST1_PASS=pw2\n", Level.INFO);
			CMPrint.print("banner.login.X_PASSWORD=pw3\nEnter value for bansecr_password: pw4\nkey topsecret42\n", Level.INFO);
			// A warning line reaches the status log whole, masked, and apart from the next one.
			CMPrint.print("\nfirst warning banner.host.password=pw5\n", Level.WARN);
			CMPrint.print("\nsecond warning\n", Level.WARN);
		} finally {
			// Restores the JUnit logging so later tests do not write into these writers.
			Logger.getRootLogger().removeAllAppenders();
			Logger.getLogger("status").removeAllAppenders();
			CMResources.configureLoggingForJUnit();
		}
		assertTrue(status.toString(), status.toString().contains("first warning banner.host.password=*****\n")
				&& status.toString().contains("\nsecond warning\n"));
		String out = console.toString();
		// pw2 is masked because its variable name ends in _PASS.
		assertTrue(out, out.contains("sqlplus baninst1/***** @gostage\nexport DFLT_BANINST1_PASS=*****\n"));
		// After a prompt such as bansecr_password: the space before the value is dropped when the
		// value is masked.
		assertTrue(out, out.contains("banner.login.X_PASSWORD=*****\nEnter value for bansecr_password:*****\nkey [hidden]\n"));
		// The (?s) flag lets .* cross newlines, so a pw followed by a digit anywhere in the output
		// fails the test.
		assertFalse(out, out.matches("(?s).*pw\\d.*"));
	}

	@Test
	public void installPropertiesAndStagingLoginSqlAreMaskedAndCleanedUp() throws Exception {
		// The host temp dir is the home root, which is where two of the leftover login files below
		// are created.
		TestHome h = new TestHome(folder.getRoot(), "banner.host.password=hostpw", "banner.host.temp.dir=" + folder.getRoot()).load();
		CMResources.PROPERTIES.setProperty("banner.install.properties.path", h.inst + File.separator + "install.properties");
		// banner.current.upgrade names the staging subfolder whose login.sql is to be reset.
		CMResources.PROPERTIES.setProperty("banner.current.upgrade", "gen80600u");
		File upgrade = new File(h.staging, "gen80600u");
		upgrade.mkdirs();
		Files.write(new File(upgrade, "login.sql").toPath(), Arrays.asList("define BANINST1_PASSWORD = 'pw1'", "define x_user = 'u'"));
		BmuiMain.maskInstallProperties();
		String props = CMInstallerTest.read(new File(h.inst, "install.properties"));
		assertTrue(props.contains("banner.host.password=*****") && !props.contains("hostpw"));
		// Only the define named with PASSWORD is reset, and the other defines are kept as written.
		assertEquals("define BANINST1_PASSWORD = '#UPDATEME#'\ndefine x_user = 'u'\n\n", CMInstallerTest.read(new File(upgrade, "login.sql")));

		// A .lst file of the upgrade's staging folder is masked wherever its login stands.
		File lst = new File(upgrade, "run.lst");
		Files.write(lst.toPath(), Arrays.asList("SQL*Plus: Release 19", "", "SQL> host sqlplus baninst1/pw6@prod @x"));
		// maskLogFiles is private, so it is reached by reflection, and invoke(null) works because
		// it is static.
		Method maskLogFiles = BmuiMain.class.getDeclaredMethod("maskLogFiles");
		maskLogFiles.setAccessible(true);
		maskLogFiles.invoke(null);
		String masked = CMInstallerTest.read(lst);
		assertTrue(masked, masked.contains("SQL> host sqlplus baninst1/***** @x") && !masked.contains("pw6"));

		File[] leftovers = { new File(folder.getRoot(), "login.sql"), new File(folder.getRoot(), "login_old.sql"),
				new File(upgrade, "login.sql_orig") };
		for (File f : leftovers) {
			f.createNewFile();
		}
		BmuiMain.removeLoginSqlFiles();
		for (File f : leftovers) {
			assertFalse(f.getPath(), f.exists());
		}
		// The upgrade's own login.sql survives the clean-up.
		assertTrue(new File(upgrade, "login.sql").exists());
	}
}
