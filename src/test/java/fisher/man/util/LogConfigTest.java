/*
 * Tests GetConfig.GetValue on INI sections, and FMLog's level filter and entry format, using files
 * in a TemporaryFolder that the rule removes after each test.
 */
package fisher.man.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogConfigTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void getValueFindsAKeyInItsSection() throws Exception
	{
		File ini = folder.newFile("card.ini");
		// level appears in both sections, so getting 3 shows the search stays within [log]; "level
		// =3" shows a space before the equals sign is accepted.
		Files.write(ini.toPath(), List.of("[other]", "level=1", "[log]", "path=/tmp/x.log", "level =3"));

		assertEquals("3", GetConfig.GetValue(ini.getPath(), "log", "level"));
		assertEquals("/tmp/x.log", GetConfig.GetValue(ini.getPath(), "log", "path"));
		// A missing key and a missing file both give the empty string rather than null or an
		// exception.
		assertEquals("", GetConfig.GetValue(ini.getPath(), "log", "missing"));
		assertEquals("", GetConfig.GetValue(new File(folder.getRoot(), "none.ini").getPath(), "log", "level"));
	}

	@Test
	public void logWritesEntriesAtOrAboveItsLevel() throws Exception
	{
		File log = folder.newFile("fm.log");
		// FMLog's path is static, so it is saved here and put back in finally for the other tests.
		String path = FMLog.filePath;
		FMLog.setPath(log.getPath());
		try
		{
			// These two entries stay out of the file only while FMLog's level is above INFO and
			// DEBUG.
			FMLog.printString(FMLog.INFO, "C", "m", 1, "below level");
			FMLog.printHex(FMLog.DEBUG, "C", "m", 2, "below level hex", new byte[] { 1 }, 0, 1);
			FMLog.printString(FMLog.ERROR, "C", "m", 3, "an error");
			FMLog.printHex(FMLog.FATAL, "C", "m", 4, "fatal data", new byte[] { 0x0A, (byte) 0xBC, 0x7F }, 1, 2);
		}
		finally
		{
			FMLog.setPath(path);
		}

		String text = new String(Files.readAllBytes(log.toPath()));
		assertFalse(text.contains("below level"));
		assertTrue(text.contains("[ERROR]|"));
		assertTrue(text.contains("|C|m|3|--an error\n"));
		assertTrue(text.contains("[FATAL]|"));
		// Offset 1 and length 2 dump only 0xBC and 0x7F, as "BC 7F" on the line after the message;
		// 0x0A is skipped.
		assertTrue(text.contains("|4|--fatal data\nBC 7F\n"));
	}
}
