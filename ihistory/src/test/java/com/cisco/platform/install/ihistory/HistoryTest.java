/*
 * Checks that History appends one line per event to install_history.log and returns that same
 * line, and that callLogAction runs an action only when the action is known and the script can be
 * found.
 */
package com.cisco.platform.install.ihistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HistoryTest 
{
	/**
	 * The log lives in the working directory and keeps lines from earlier runs, so each test
	 * counts lines before acting.
	 */
	private final File log = new File("install_history.log");

	private List<String> records() throws IOException
	{
		return log.isFile() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
	}

	@Test
	public void recordsEventsInOrder() throws IOException
	{
		int before = records().size();
		History history = new History();
		String boot = history.ihistory_boot("node-a", null);
		String upgrade = history.ihistory_upgrade("4.1.0", "4.2.1");
		// Each record ends with the action name and its arguments, with null written as "null".
		assertTrue(boot.endsWith(" ihistory_boot node-a null"));
		assertTrue(upgrade.endsWith(" ihistory_upgrade 4.1.0 4.2.1"));
		List<String> after = records();
		assertEquals(before + 2, after.size());
		assertEquals(boot, after.get(before));
		assertEquals(upgrade, after.get(before + 1));
	}

	@Test
	public void callLogActionRunsTheScript() throws IOException
	{
		int before = records().size();
		assertTrue(new History().callLogAction("ihistory_drs_backup daily full").endsWith(" ihistory_drs_backup daily full"));
		assertNull(new History().callLogAction("ihistory_unknown a b"));
		// Only the known action added a line; the unknown one returned null and wrote nothing.
		assertEquals(before + 1, records().size());

		History noScript = new History();
		noScript.impl_cmds = new String[] {"no_such_ihistory_impl"};
		assertNull(noScript.callLogAction("echo ihistory_boot"));
	}
}
