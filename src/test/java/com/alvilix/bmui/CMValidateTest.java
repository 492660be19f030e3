/*
 * Checks CMValidate against a val.test file that is written to a temporary folder before each
 * test. Each case line there gives a case name, PASS or FAIL, and a pattern kind (ex, rx or rxi)
 * with its text. validate(case, text) is expected to return 0 when the text passes that case and
 * -1 otherwise, and each failure leaves its explanation in the banner.validate.fail.message
 * property. verifyProperties applies the VP_ cases to property values in the same way.
 */
package com.alvilix.bmui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * val.test cases: validation of what the target printed, and the VP_ checks of properties.
 */
public class CMValidateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CMValidate validate;

	@Before
	public void load() throws Exception {
		CMResources.configureLoggingForJUnit();
		// The properties are replaced before each test, so values one test sets, such as a.port,
		// cannot carry into the next.
		CMResources.PROPERTIES = new CMProperties();
		// The expected excerpt of the quoted fail context below is written for a context size of
		// 2.
		CMResources.ERROR_SIZE = 2;
		File val = folder.newFile("val.test");
		// A comment line and a blank line sit among the cases, and load must get past both.
		Files.write(val.toPath(), Arrays.asList("# cases", "", "EX::PASS::ex:ready", "EX::FAIL::ex:ORA-", "EX::FAIL::ex:PASSWORD expired",
				"RX::PASS::rx:^Done \\d+ rows$", "RX::FAIL::rx:ERR\\d", "RXI::PASS::rxi:complete", "RXI::FAIL::rxi:fatal",
				"ALT::PASS::rx:Done|Finished", "ALT::FAIL::rxi:ora-|sp2-", "VP_a.port::PASS::rx:\\d+", "VP_a.port::FAIL::rx:0+",
				"VP_a.name::PASS::rx:\\w+"));
		validate = new CMValidate(val.getPath()).load();
	}

	private String message() {
		return CMResources.PROPERTIES.getProperty("banner.validate.fail.message");
	}

	@Test
	public void validateChecksPassAndFailCases() {
		// A pass string may sit on any line of the output, not only the first.
		assertEquals(0, validate.validate("EX", "ready\nok"));
		assertEquals(-1, validate.validate("EX", "nothing"));
		assertTrue(message(), message().contains("'ready',testcase:EX was expected but not found."));
		// A fail string makes the case fail even when its pass string is present.
		assertEquals(-1, validate.validate("EX", "ready\nPASSWORD expired"));
		// A fail string shows ERROR_SIZE lines around the last line that holds it, marked.
		assertEquals(-1, validate.validate("EX", "ready\nb\nc\nd\nORA-00942 table\ne\nf\ng"));
		assertTrue(message(), message().contains("was found in:\nc\nd\nORA-00942 table\n^^^\ne\n\nView"));

		// The anchors of an rx pattern bind to single lines, so the middle line of three can pass
		// on its own.
		assertEquals(0, validate.validate("RX", "x\nDone 5 rows\ny"));
		assertEquals(-1, validate.validate("RX", "Done 5 rows here"));
		assertEquals(-1, validate.validate("RX", "Done 5 rows\nERR7"));
		// The message shows the line before the match, then the match itself, followed by a ^^^
		// marker.
		assertTrue(message(), message().contains("pattern:'ERR\\d',testcase:RX was found in:\nDone 5 rows\nERR7\n^^^"));

		assertEquals(0, validate.validate("RXI", "COMPLETE"));
		assertEquals(-1, validate.validate("RXI", "complete, Fatal error"));
		// With rxi, case is ignored both when passing and when failing.
		assertTrue(message(), message().contains("fatal(ignoring case)'"));
		// An alternation is searched for whole, anywhere in the text.
		assertEquals(0, validate.validate("ALT", "a\nFinished\nb"));
		assertEquals(-1, validate.validate("ALT", "a\nFinished\nSP2-0310: no file\nb"));

		// An unknown case name counts as a failure.
		assertEquals(-1, validate.validate("NO_SUCH_CASE", "ready"));
	}

	@Test
	public void verifyPropertiesChecksTheVpCases() {
		CMResources.PROPERTIES.setProperty("a.port", "1521");
		CMResources.PROPERTIES.setProperty("a.name", "db1");
		assertEquals(0, validate.verifyProperties());
		CMResources.PROPERTIES.setProperty("a.port", "000");
		// The value 000 passes \d+, but it is caught by the FAIL pattern 0+.
		assertEquals(-1, validate.verifyProperties());
		CMResources.PROPERTIES.setProperty("a.port", "1521x");
		// This -1 shows that the PASS pattern must cover the whole value, since \d+ would
		// otherwise find 1521 inside 1521x.
		assertEquals(-1, validate.verifyProperties());
		CMResources.PROPERTIES.setProperty("a.port", "1521");
		CMResources.PROPERTIES.removeProperty("a.name");
		// A property that has been removed fails its VP_ case.
		assertEquals(-1, validate.verifyProperties());
	}
}
