/*
 * Checks that PackageFilter, used as a FilenameFilter, keeps only archives of the given OS whose
 * number is above the given release and whose name passes its format rules. The first test runs it
 * through File.list on real files. It also shows that the agent-type flag switches which prefix is
 * accepted.
 */
package com.eg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageFilterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void listsTheNewerArchivesOfTheOsAndAgentType() throws Exception {
		File packages = folder.getRoot();
		// With 5401 as the floor, the linux "ega" archives 5402 and 5501 are expected to pass,
		// with the OS matched in either case. The 5401 archive, the win archive and the "egda"
		// archives are expected to fail.
		String[] names = {"ega_linux_5402_i.zip", "ega_Linux_5501_f.zip", "ega_linux_5401_i.zip", "ega_win_5402_i.zip",
				"egda_linux_5403_i.zip", "egda_linux_5301_f.zip"};
		for (String name : names) {
			new File(packages, name).createNewFile();
		}
		PackageFilter filter = new PackageFilter("linux", 5401);
		String[] newer = packages.list(filter);
		// File.list returns names in no fixed order, so the result is sorted before it is
		// compared.
		Arrays.sort(newer);
		assertArrayEquals(new String[] {"ega_Linux_5501_f.zip", "ega_linux_5402_i.zip"}, newer);

		// With the flag set, only "egda" archives qualify, and 5301 is below the floor.
		filter.setAgentTypeFlag(true);
		assertArrayEquals(new String[] {"egda_linux_5403_i.zip"}, packages.list(filter));
	}

	@Test
	public void rejectsOlderOrMisnamedArchives() {
		PackageFilter filter = new PackageFilter("linux", 5401);
		File dir = folder.getRoot();
		// A last field of "setupi" is still accepted.
		assertTrue(filter.accept(dir, "ega_linux_5410_setupi.zip"));
		assertFalse("same release", filter.accept(dir, "ega_linux_5401_i.zip"));
		assertFalse("older major release", filter.accept(dir, "ega_linux_5399_i.zip"));
		assertFalse("neither i nor f", filter.accept(dir, "ega_linux_5402_x.zip"));
		assertFalse("agent archive without the flag", filter.accept(dir, "egda_linux_5402_i.zip"));
		assertFalse("not a zip", filter.accept(dir, "ega_linux_5402_i.tar"));
		assertFalse("two dots", filter.accept(dir, "ega_linux_54.02_i.zip"));
		assertFalse("three fields", filter.accept(dir, "ega_linux_5402.zip"));
		assertFalse("five fields", filter.accept(dir, "ega_linux_5402_1_i.zip"));
	}
}
