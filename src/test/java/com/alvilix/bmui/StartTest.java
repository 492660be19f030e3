/*
 * Runs BmuiMain in a child JVM whose working directory is a TestHome holding a bmui.jar. The jar's
 * manifest is the only thing it supplies, and that is the version. Every run is expected to end
 * with exit code 255, and its combined stdout and stderr are checked for the messages of each
 * stopping point: the licence check with an empty install order, bad arguments, unknown requested
 * releases, and a restart without a saved record. The restart case also counts the status requests
 * sent to a local HTTP server.
 */
package com.alvilix.bmui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * BmuiMain in its own JVM, started from a home folder that holds bmui.jar and inst/, as a site
 * starts it.
 */
public class StartTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String start(TestHome h, String... args) throws Exception {
		// At the ALL debug level the detail messages that the tests look for appear in the output.
		h.set("parameter.debugLevel=ALL");
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, "9.1");
		mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "42");
		// The jar is empty apart from its manifest, and the run prints its version as
		// specification-implementation, 9.1-42.
		new JarOutputStream(new FileOutputStream(new File(h.home, "bmui.jar")), mf).close();
		// The child uses the same java binary and class path as the test JVM.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), BmuiMain.class.getName()));
		command.addAll(Arrays.asList(args));
		// The home as working directory lets the relative inst/ path resolve, and stderr is merged
		// so that a single stream holds all the text.
		Process p = new ProcessBuilder(command).directory(h.home).redirectErrorStream(true).start();
		// Closing stdin means any prompt reads end of input instead of waiting forever.
		p.getOutputStream().close();
		// All the output is read before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		// The output is the assertion message, so a wrong exit code shows what the run printed.
		assertEquals(out, 255, p.waitFor());
		return out;
	}

	@Test
	public void exampleRunEndsAtTheLicenceCheck() throws Exception {
		// The host password is set so that masking of install.properties can be checked after the
		// run.
		TestHome h = new TestHome(folder.getRoot(), "banner.host.password=secretpw");
		// The install flags of parameter.dbinstall=yes and parameter.codeinstall=no, checked as VP_ cases.
		Files.write(new File(h.inst, "val.test").toPath(), Arrays.asList("VP_banner.install.dbinstall::PASS::rx:^$",
				"VP_banner.install.codeinstall::PASS::rx:DNR", "VP_banner.install.twotask::PASS::rx:DNR",
				"VP_banner.form.compile.env.ora12c::PASS::rx:^$", "VP_banner.form.compile.env.ora11g::PASS::rx:DNR"),
				StandardOpenOption.APPEND);
		String out = start(h);
		assertTrue(out, out.contains("BMUI version: 9.1-42"));
		assertTrue(out, out.contains("general\t: 8.5\nstudent\t: 8.5\npatches\t: pcr-000100_gen80500"));
		assertTrue(out, out.contains("skipped as they are not licensed:\n"
				+ "---------------------------------------------------------------------\n"));
		assertTrue(out, out.contains("general 8.6\n") && out.contains("student 8.6\n"));
		// Every offered upgrade is unlicensed, so nothing is left to install.
		assertTrue(out, out.contains("Install order is empty hence exiting."));
		String props = CMInstallerTest.read(new File(h.inst, "install.properties"));
		// The run masks the password in install.properties on disk.
		assertTrue(props.contains("banner.host.password=*****") && !props.contains("secretpw"));

		// Both install sections on: all four flags are DNR, and the VP_ case ends the run.
		h.set("parameter.codeinstall=yes");
		out = start(h);
		assertTrue(out, out.contains("Failed while verifying properties"));
	}

	@Test
	public void argumentsAndRequestedUpgradesAreChecked() throws Exception {
		// The list mixes spaces around commas, and general 8 is reported as general 8.0, so
		// versions are normalised before lookup.
		TestHome h = new TestHome(folder.getRoot(), "parameter.upgradeTo=general 8, nosuch 1.0,student 8.6");
		// Two unexpected arguments bring up the usage text.
		String out = start(h, "path", "nosuchdir");
		assertTrue(out, out.contains("propFile-->relative pathname of property file[default:inst/install.properties]"));
		out = start(h);
		assertTrue(out, out.contains("not found in inst/releasemap.release:\n  - general 8.0\n  - nosuch 1.0\n"));
		// A blank list asks for nothing.
		h.set("parameter.upgradeTo=");
		out = start(h);
		assertTrue(out, out.contains("Install order is empty hence exiting."));
	}

	@Test
	public void restartWithoutRecordSendsFailedStatus() throws Exception {
		List<String> requests = new ArrayList<String>();
		// Port 0 takes any free port, and the handler records each query string and answers 200
		// with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			TestHome h = new TestHome(folder.getRoot(), "parameter.restart.upgrade=general 8.6",
					"banner.upgrade.status.cmd=\"http://127.0.0.1:" + server.getAddress().getPort() + "/status?status=\"");
			String out = start(h);
			assertTrue(out, out.contains("Could not read restart information from disk but parameter.restart.upgrade property provided."));
			// The run stops before it ever works out an install order.
			assertFalse(out, out.contains("Install order"));
		} finally {
			server.stop(0);
		}
		// Exactly one report is sent, marked failed and not restartable, and its message lacks the
		// full stop of the printed line.
		assertEquals(Arrays.asList("status=failed&artifactName=NA&isRestartable=N&failedStep=&errorMsg=Could not read restart "
				+ "information from disk but parameter.restart.upgrade property provided"), requests);
	}
}
