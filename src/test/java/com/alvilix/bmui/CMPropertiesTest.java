/*
 * Checks the configuration layer: CMResources' path-based constructor, which loads
 * install.properties and fills the static CMResources fields, and CMProperties' parsing, flag
 * defaults, {key} substitution, join, .prop filtering, fetch from an admin HTTP service and
 * password import from login.sql. Most tests load a TestHome first because some CMProperties
 * methods read CMResources.PROPERTIES, such as loadPropFile's interactive check.
 */
package com.alvilix.bmui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The run's configuration: CMResources' constructor and the CMProperties rules it rests on.
 */
public class CMPropertiesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String name, String... lines) throws Exception {
		return Files.write(new File(folder.getRoot(), name).toPath(), Arrays.asList(lines)).toFile();
	}

	@Test
	public void constructorLoadsTheRunConfiguration() throws Exception {
		File prepost = folder.newFolder("prepost");
		// The "#" line is skipped and the other maps a pattern to its replacement, as the
		// passwordPatterns check at the end expects.
		Files.write(new File(prepost, "masked.patterns").toPath(), Arrays.asList("# site patterns", "topsecret::::[hidden]"));
		// Not loaded here: the constructor under test does the loading.
		TestHome h = new TestHome(folder.getRoot(), "parameter.debugLevel=WARN", "parameter.interactive= ",
				"banner.prepost.upgrade.path=" + prepost);
		// A fresh, empty PROPERTIES, so nothing from an earlier test is read.
		CMResources.PROPERTIES = new CMProperties();
		// Saved before the constructor runs, so it finds this record and loads it into
		// RESTART_INFO.
		new CMRestartInfo("sum", "general 8.6").saveObject(h.inst.getPath());
		new CMResources(h.inst.getPath() + File.separator, h.inst.getPath() + File.separator + "install.properties");
		assertEquals(Level.WARN, CMResources.LOG_LEVEL);
		CMResources.configureLoggingForJUnit();

		File logDir = new File(CMResources.LOG_DIR);
		assertEquals(h.logs, logDir.getParentFile());
		// Each run gets its own BMUI_ENV_ directory under the configured logs directory, with all
		// three logs created up front.
		assertTrue(logDir.getName().startsWith("BMUI_ENV_"));
		for (String log : new String[] { "bmui_global.log", "bmui_status.log", "bmui_trace.log" }) {
			assertTrue(log, new File(logDir, log).exists());
		}
		// A blank interactive value is read as "yes", and the error lines length defaults to 5.
		assertEquals("yes", CMResources.PROPERTIES.getProperty("parameter.interactive"));
		assertEquals("5", CMResources.PROPERTIES.getProperty("parameter.error.lines.length"));
		assertEquals("DNR", CMResources.PROPERTIES.getProperty("banner.installed.general"));
		assertEquals("", CMResources.PROPERTIES.getProperty("banner.installed.nogeneral"));
		assertEquals("general", CMResources.PROPERTIES.getProperty("banner.product.general"));
		assertTrue(CMResources.VALIDATE.getTestCase("SHELL_CD_CHECK") != null);
		assertEquals("gen80600u.trz", CMResources.DEPENDENCY.getUpgradeObject("general 8.6").getTrzName());
		assertEquals("general 8.6", CMResources.RESTART_INFO.getUpgrade());
		// Left unset, so the CMRestartInfo setters stay inert after start-up.
		assertNull(CMResources.PROPERTIES.getProperty("banner.cmrestartinfo.methods.enabled"));
		assertEquals("[hidden]", CMPrint.passwordPatterns.get("topsecret"));
	}

	@Test
	public void loadFlagsDefaultsSubstitutionAndJoin() throws Exception {
		// Both "=" and ":" separate, a repeated key joins its values with a newline, "#" and "!"
		// start comments, and a line with no separator adds nothing.
		CMProperties p = new CMProperties(write("a.properties", "# a.comment=1", "! comment", "a.key = one", "a.key: two",
				"banner.blank=", "banner.x=x{banner.y}", "banner.y={banner.z}", "banner.z=zed", "banner.u={banner.undefined}",
				"no separator").getPath()).load();
		assertEquals("one\ntwo", p.getProperty("a.key"));
		// Every loaded key gets a ".dnr"/".nodnr" pair: a non-empty value gives "" and DNR, an
		// empty one DNR and "", so {key.dnr} gates a line on whether key has a value.
		assertEquals("", p.getProperty("a.key.dnr"));
		assertEquals("DNR", p.getProperty("a.key.nodnr"));
		assertEquals("DNR", p.getProperty("banner.blank.dnr"));
		assertEquals("", p.getProperty("banner.blank.nodnr"));
		assertNull(p.getProperty("# a.comment"));
		// A reference to an undefined key stays literal in the stored value.
		assertEquals("{banner.undefined}", p.getProperty("banner.u"));
		// Lookups create the licence and flag defaults.
		assertEquals("DNR", p.getProperty("banner.general.license"));
		assertEquals("", p.getProperty("banner.general.nolicense"));
		// Only a single word between "banner." and ".license" gets the default.
		assertNull(p.getProperty("banner.a.b.license"));
		assertEquals("DNR", p.getProperty("banner.missing.dnr"));

		// Resolves through two levels of nested references.
		assertEquals("RC xzed", p.substituteKeys("RC {banner.x}"));
		// After a leading DNR flag, an unknown key stays in place instead of failing; on its own,
		// as below, it gives null.
		assertEquals("+DNR RC {banner.nothing}", p.substituteKeys("+{banner.general.license} RC {banner.nothing}"));
		// The form-compile exception key defaults to DNR when undefined.
		assertEquals("DNR RC", p.substituteKeys("{banner.form.compile.exceptions.gen80600u} RC"));
		assertNull(p.substituteKeys("RC {banner.nothing}"));
		p.setProperty("banner.d", "$1\\x");
		// "$" and a backslash in a value come through literally.
		assertEquals("RC $1\\x", p.substituteKeys("RC {banner.d}"));

		CMProperties q = new CMProperties();
		q.setProperty("a.key", "three");
		q.setProperty("b.key", "b");
		CMProperties joined = p.join(q);
		assertEquals("one\ntwo\nthree", joined.getProperty("a.key"));
		assertEquals("b", joined.getProperty("b.key"));
		// join builds a new object, p's values before q's for a shared key, and leaves p
		// unchanged.
		assertEquals("one\ntwo", p.getProperty("a.key"));
	}

	@Test
	public void upgradePropFileKeepsMessagesOnlyWhenNotInteractive() throws Exception {
		new TestHome(folder.getRoot(), "parameter.interactive=no").load();
		File prop = write("gen80600u.prop", "# upgrade settings", "grp.message=Set the paths", "grp.path=/u01", "grp2.other=1", "nodot=2");
		// With interactive "no" only the .message keys are kept, and their text is printed to the
		// captured log.
		CMProperties messagesOnly = new CMProperties(prop.getPath()).loadPropFile();
		assertEquals("Set the paths", messagesOnly.getProperty("grp.message"));
		assertNull(messagesOnly.getProperty("grp.path"));
		assertTrue(CMPrint.tempLog.indexOf("Set the paths") != -1);

		// Case is ignored, and an interactive run keeps every key, dotless ones too.
		CMResources.PROPERTIES.setProperty("parameter.interactive", "YES");
		CMProperties all = new CMProperties(prop.getPath()).loadPropFile();
		assertEquals("/u01", all.getProperty("grp.path"));
		assertEquals("1", all.getProperty("grp2.other"));
		assertEquals("2", all.getProperty("nodot"));
	}

	@Test
	public void installPropertiesAreFetchedFromTheAdminServer() throws Exception {
		StringBuilder query = new StringBuilder();
		// Port 0 lets the OS choose a free port, read back through getAddress for the properties
		// file.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/admin/scripts/bmuiScriptBundle", exchange -> {
			// Records the query string that the loader sends.
			query.append(exchange.getRequestURI().getQuery());
			byte[] body = "# bundle\nparameter.upgradeTo=student 8.6\nbanner.login.BANINST1_PASSWORD=fetchedpw\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		CMProperties p;
		try {
			p = new CMProperties(write("install.properties", "parameter.upgradeTo=general 8.6",
					"banner.host.log.dir=" + folder.getRoot(), "banner.install.properties.protocol=http",
					"banner.install.properties.hostname=127.0.0.1", "banner.install.properties.port=" + server.getAddress().getPort(),
					"banner.install.properties.envName=site1", "banner.install.properties.jobId=7").getPath()).load();
		} finally {
			// Stopped in finally, so a failed load does not leave the server bound.
			server.stop(0);
		}
		// The query carries envName and jobId from the file, plus a fixed bundleName.
		assertEquals("envName=site1&jobId=7&bundleName=InstallProps", query.toString());
		// Fetched values replace those in the file.
		assertEquals("student 8.6", p.getProperty("parameter.upgradeTo"));
		assertEquals("fetchedpw", p.getProperty("banner.login.BANINST1_PASSWORD"));
		// A copy named with the jobId suffix lands in banner.host.log.dir, with the password value
		// replaced by asterisks.
		String copy = CMInstallerTest.read(new File(folder.getRoot(), "install.properties_7"));
		assertTrue(copy, copy.contains("banner.login.BANINST1_PASSWORD=*****") && copy.contains("parameter.upgradeTo=student 8.6"));
		assertFalse(copy.contains("fetchedpw"));
	}

	@Test
	public void schemaPasswordsAreImportedFromLoginSql() throws Exception {
		new TestHome(folder.getRoot()).load();
		CMProperties p = new CMProperties();
		// The trailing space on the path is tolerated. Only *_PASSWORD defines are imported,
		// whatever the keyword's case or spacing, and the name keeps its case; placeholder values
		// and other defines are skipped.
		assertTrue(p.readPasswordsFromLoginSqlFile(write("login.sql", "rem passwords", "define BANINST1_PASSWORD = 'b1'",
				"DEFINE bansecr_PASSWORD='s2'", "define OTHER_PASSWORD = '#UPDATEME#'", "define X_USER = 'u'").getPath() + " "));
		assertEquals("b1", p.getProperty("banner.login.BANINST1_PASSWORD"));
		assertEquals("s2", p.getProperty("banner.login.bansecr_PASSWORD"));
		assertNull(p.getProperty("banner.login.OTHER_PASSWORD"));
		assertNull(p.getProperty("banner.login.X_USER"));
		// Returns false whenever no password is imported: comments only, an empty file, only
		// placeholders in any case, or no file at all.
		assertFalse(p.readPasswordsFromLoginSqlFile(write("comments.sql", "REM only", "", "rem comments").getPath()));
		assertFalse(p.readPasswordsFromLoginSqlFile(write("empty.sql").getPath()));
		assertFalse(p.readPasswordsFromLoginSqlFile(write("updateme.sql", "define A_PASSWORD = '#updateme#'").getPath()));
		assertFalse(p.readPasswordsFromLoginSqlFile(folder.getRoot() + "/missing.sql"));
	}
}
