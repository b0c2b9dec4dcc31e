/*
 * Checks IniFile against real files: saving after edits must keep the file's own layout, and a
 * missing file, section or key must read as empty.
 */
package com.eg;

import static com.eg.Programs.read;
import static com.eg.Programs.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The key holding ':' and '~#~' splits at the first '=', so its value is "x=y". key3 lands
	 * after key2, before the blank line, the new section goes at the end, and deleting k leaves
	 * [OTHER] empty.
	 */
	@Test
	public void savingKeepsOrderCommentsAndBlankLines() throws Exception {
		File file = write(new File(folder.getRoot(), "eg_test.ini"),
				"; managed by the upgrade", "[MS AZURE]", "# the tenants", "a:b.c~#~d=x=y", "key2=2", "", "[OTHER]", "k=v");
		IniFile ini = new IniFile(file.getPath(), true);
		assertEquals("x=y", ini.getValue("MS AZURE", "a:b.c~#~d"));
		ini.setValue("MS AZURE", "key2", "changed");
		ini.setValue("MS AZURE", "key3", "3");
		ini.setValue("NEW", "n", "1");
		ini.deleteValue("OTHER", "k");
		ini.saveFile();
		assertEquals("; managed by the upgrade\n[MS AZURE]\n# the tenants\na:b.c~#~d=x=y\nkey2=changed\nkey3=3\n\n[OTHER]\n[NEW]\nn=1\n", read(file));
		assertArrayEquals(new String[] {"a:b.c~#~d", "key2", "key3"}, new IniFile(file.getPath()).getVariables("MS AZURE"));
	}

	/**
	 * Setting a value works on a file that does not exist, and section names match with case.
	 */
	@Test
	public void missingFileSectionOrKeyReadsAsEmpty() {
		IniFile ini = new IniFile(new File(folder.getRoot(), "missing.ini").getPath());
		assertArrayEquals(new String[0], ini.getVariables("NONE"));
		assertNull(ini.getValue("NONE", "key"));
		ini.setValue("SECTION", "key", "value");
		assertNull(ini.getValue("SECTION", "other"));
		assertNull(ini.getValue("section", "key"));
	}
}
