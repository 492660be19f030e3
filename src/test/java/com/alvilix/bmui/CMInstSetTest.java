/*
 * Checks how CMProperties turns a product and version into an instruction set name and how
 * CMInstSet rewrites a set for a Windows target. Each test first loads a TestHome rooted in the
 * JUnit temporary folder, then works through the static CMResources fields it sets up.
 */
package com.alvilix.bmui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Instruction set names, and CMInstSet's translation for a Windows target.
 */
public class CMInstSetTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Files.write creates or truncates the file, so each call leaves exactly this text, encoded in
	 * the platform's default charset.
	 */
	private static void write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes());
	}

	@Test
	public void instructionSetNames() throws Exception {
		TestHome h = new TestHome(folder.getRoot(), "banner.util.path=" + folder.getRoot()).load();
		CMProperties p = CMResources.PROPERTIES;
		// The expected names keep the first three letters of the product, the first version part
		// as written and each later part as two digits (00 when absent), then "u": 8.5.1 gives 8,
		// 05, 01.
		assertEquals("gen80600u", p.getInstructionSetName("general 8.6"));
		assertEquals("gen80501u", p.getInstructionSetName("general 8.5.1"));
		assertEquals("stu81012u", p.getInstructionSetName("student 8.10.12"));
		// A patch id after the product word comes back unchanged.
		assertEquals("pcr-000101_gen80501", p.getInstructionSetName("general pcr-000101_gen80501"));

		// A -MEP variant is copied over the set and its .prop, the originals kept once as _orig.
		for (String name : new String[] { "stu80600u.inst", "stu80600u.prop", "stu80600u-MEP.inst", "stu80600u-MEP.prop" }) {
			// Each file holds its own name, so reading a file later shows which one was copied
			// over it.
			write(new File(h.inst, name), name);
		}
		// Asked twice, yet the _orig files still hold the originals, so the second lookup does not
		// back up the already replaced set.
		assertEquals("stu80600u", p.getInstructionSetName("student 8.6"));
		assertEquals("stu80600u", p.getInstructionSetName("student 8.6"));
		assertEquals("stu80600u-MEP.inst", CMInstallerTest.read(new File(h.inst, "stu80600u.inst")));
		assertEquals("stu80600u-MEP.prop", CMInstallerTest.read(new File(h.inst, "stu80600u.prop")));
		assertEquals("stu80600u.inst", CMInstallerTest.read(new File(h.inst, "stu80600u_orig.inst")));
		assertEquals("stu80600u.prop", CMInstallerTest.read(new File(h.inst, "stu80600u_orig.prop")));
	}

	@Test
	public void windowsTargetForksTheCodeSteps() throws Exception {
		TestHome h = new TestHome(folder.getRoot(), "banner.os.type.windows=", "banner.staging.path.windows=E:/stage",
				"banner.windows.code.steps.setup.script.windows=D:/banner/setup.pl").load();
		// The translation builds the staging directory from this key, as the expected "cd
		// E:/stage/gen80600u" shows.
		CMResources.PROPERTIES.setProperty("banner.current.upgrade", "gen80600u");
		File set = new File(h.inst, "gen80600u.inst");
		// Expected below: the unzip argument wrapped in cygpath, the .shl line turned into a cmd
		// block that sets schema passwords, switches drives, runs the setup script and the
		// matching .pl, "echo dropped" removed, and "echo kept" placed after a SHELL_CD_CHECK
		// validation.
		write(set, "RC unzip -o gen.zip\nRC sh /s/genmigr.shl > /s/genmigr.log 2>&1\nRC echo dropped\nRC echo kept\n");
		new CMInstSet(set.getPath(), 0).saveInstSet(CMResources.LOG_DIR, "gen80600u.inst");
		String translated = CMInstallerTest.read(new File(CMResources.LOG_DIR, "gen80600u.inst"));
		// The translated text doubles as the failure message, so a mismatch prints the whole
		// output.
		assertTrue(translated, translated.startsWith("RC unzip  `cygpath -w -o gen.zip`\nRC cmd\nWait >\n"
				+ "RC set DFLT_BANINST1_PASS={banner.login.BANINST1_PASSWORD}\nWait >\n"
				+ "RC set DFLT_BANSECR_PASS={banner.login.BANSECR_PASSWORD}\nWait >\nRC D:\nWait >\nRC D:/banner/setup.pl\nWait >\n"
				+ "RC E:\nWait >\nRC cd E:/stage/gen80600u\nWait >\nRC perl /s/genmigr.pl > /s/genmigr.log 2>&1\nWait >\nCLEAR\nRC exit\n"));
		assertTrue(translated, translated.endsWith("VAL SHELL_CD_CHECK\nRC echo kept\n"));
		assertEquals(Arrays.asList(false, "DONE"), Arrays.asList(translated.contains("dropped"),
				CMResources.PROPERTIES.getProperty("banner.forms.esmlinks.done")));
	}
}
