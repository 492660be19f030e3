package com.alvilix.bmui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The release map and the install order: through the admin-console constructor, and the licence
 * filter of the main path.
 */
public class CMDependencyTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static void adminConsole(String dir, List<String> patches, String... upgrades) {
		new CMResources(dir, new ArrayList<String>(patches), new ArrayList<String>(Arrays.asList(upgrades)));
	}

	@Test
	public void adminConsoleInstallOrder() {
		adminConsole("inst", Arrays.asList("pcr-000100_gen80500"), "general 8.5", "student 8.5");
		int logged = CMPrint.globalLog.length();
		// general 8.5.1 is rolled into general 8.6, and so is the patch, which is gurposted after it;
		// student 8.6 needs general 8.5.1, so it comes after general 8.6.
		assertEquals(Arrays.asList("INSTALL:general 8.6", "GURPOST:general 8.5.1 pcr-000101_gen80501", "INSTALL:student 8.6"),
				CMResources.DEPENDENCY.getInstallOrder("student 8.6\ngeneral 8.6"));
		assertEquals(Arrays.asList("INSTALL:general 8.5.1 pcr-000101_gen80501", "INSTALL:general 8.5.1", "INSTALL:student 8.6"),
				CMResources.DEPENDENCY.getInstallOrder("student 8.6"));
		assertEquals(logged, CMPrint.globalLog.length());

		// Installed upgrades are skipped; what is rolled into one is gurposted or no longer available.
		adminConsole("inst", Arrays.asList("pcr-000100_gen80500"), "general 8.5", "student 8.5", "general 8.6");
		assertEquals(Arrays.asList("GURPOST:general 8.5.1 pcr-000101_gen80501", "INSTALL:student 8.6"),
				CMResources.DEPENDENCY.getInstallOrder("student 8.6\ngeneral 8.6"));
		assertEquals(Arrays.asList("general 8.6", "student 8.6"), CMResources.DEPENDENCY.removeRollupsFromAvailable(
				"general 8.5.1\ngeneral 8.6\nstudent 8.6\ngeneral pcr-000101_gen80501\nnosuch 1.0", null));
	}

	@Test
	public void cascadedRollInsAndPatchVersions() throws Exception {
		Files.write(new File(folder.getRoot(), "releasemap.release").toPath(), Arrays.asList("general : 8.5.1",
				"general > 8.5.2", "general : 8.5.2", "general > 8.6", "general : 8.6", "general : pcr-000102_gen8050102_15",
				"general = 8.6", "general : pcr-000103_gen80503", "general : pcr-000104_gen80504", "general > 9.9"));
		// An installed upgrade entry "<word> pcr-<id>" also counts as that patch.
		adminConsole(folder.getRoot().getPath(), new ArrayList<String>(), "general pcr-000103_gen80503");
		assertEquals(Arrays.asList("INSTALL:general 8.6", "INSTALL:general 8.5.1.2.15 pcr-000102_gen8050102_15"),
				CMResources.DEPENDENCY.getInstallOrder("general 8.5.1\ngeneral pcr-000102_gen8050102_15\ngeneral pcr-000103_gen80503"));
	}

	@Test
	public void unlicensedProductsAreRefusedAndListed() throws Exception {
		new TestHome(folder.getRoot()).load();
		CMResources.PRODUCTS_NOT_LICENSED.clear();
		CMResources.PROPERTIES.setProperty("banner.upgrades.installed.versions", "general 8.5\nstudent 8.5");
		CMResources.PROPERTIES.setProperty("banner.patches.installed.versions", "pcr-000100_gen80500");
		assertTrue(CMResources.DEPENDENCY.getInstallOrder("student 8.6\ngeneral 8.6").isEmpty());
		assertEquals(3, CMResources.PRODUCTS_NOT_LICENSED.size());
		assertTrue(CMResources.PRODUCTS_NOT_LICENSED.containsAll(Arrays.asList("general 8.6", "student 8.6", "general pcr-000101_gen80501")));
	}
}
