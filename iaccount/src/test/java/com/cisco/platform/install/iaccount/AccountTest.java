/*
 * Checks that Account reads named attributes from a location file when one is given and from the
 * platform state when the location is null, and that callCmdReturnInt reports the script's status.
 */
package com.cisco.platform.install.iaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AccountTest 
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Account account()
	{
		Account account = new Account();
		// The script path is relative, so the tests must run from a directory where
		// ../iaccount_impl exists.
		account.testSetImplCmd("../iaccount_impl");
		return account;
	}

	@Test
	public void readsAttributeFromLocationFile() throws IOException
	{
		File conf = tmp.newFile("p.conf");
		Files.write(conf.toPath(), "account_attribute_platformadminname=tester\n".getBytes());
		Account account = account();
		account.initAccountLibrary(conf.getPath());
		assertEquals("tester", account.getAccountAttribute(Account.account_attribute_platformadminname));
		// A key absent from the location file reads as null, not as the value the platform state
		// would give.
		assertNull(account.getAccountAttribute(Account.account_attribute_productusername));
	}

	@Test
	public void withoutLocationFileReadsPlatformState() throws IOException
	{
		Account account = account();
		account.initAccountLibrary(null);
		assertEquals("appuser", account.getAccountAttribute(Account.account_attribute_productusername));
		assertEquals(0, account.callCmdReturnInt(" getAccountAttribute " + Account.account_attribute_platformadminname));
		// Status 0 means the attribute was found and 1 means it was not.
		assertEquals(1, account.callCmdReturnInt(" getAccountAttribute account_attribute_missing"));
	}
}
