/*
 * Runs an external account helper program to query account attributes. initAccountLibrary
 * optionally sets a location file, which is passed to the helper as the environment variable
 * platform_conf through a /bin/env prefix. getAccountAttribute builds the argument string, and
 * callCmdReturnString starts the process and returns its first output line. callCmdReturnInt
 * instead returns the exit code. Both callers share the prefix and helper-path fields.
 */
package com.cisco.platform.install.iaccount;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Account 
{
	/**
	 * Default helper path; testSetImplCmd replaces it and ignores null.
	 */
	String g_impl_cmd = "/usr/local/bin/base_scripts/iaccount_impl";
	String get_attribute = " getAccountAttribute ";
	public final static String account_attribute_platformadminname = "account_attribute_platformadminname";
	public final static String account_attribute_productusername = "account_attribute_productusername";
	
	/**
	 * initialize only sets this flag, and initAccountLibrary clears it again.
	 */
	boolean initialized = false;
	String platform_conf = null;
		
	public void testSetImplCmd(String cmd)
	{
		if (cmd != null)
		{
			g_impl_cmd = cmd;
		}
	}
	
	public void initialize() throws IOException
	{
		if (initialized)
		{
			return;
		}
		
		initialized = true;
	}
	
	
	public int callCmdReturnInt(String cmd_args) throws IOException
	{
		String cmd = "";
		Runtime run = Runtime.getRuntime();
		
		if (platform_conf != null)
		{
			cmd = cmd + platform_conf;
		}
		// With location /x.conf, cmd becomes "/bin/env platform_conf=/x.conf
		// /usr/local/bin/base_scripts/iaccount_impl" followed by the args. Runtime.exec splits
		// this string on whitespace and runs it without a shell.
		cmd = cmd + g_impl_cmd + cmd_args;
		Process pr = run.exec(cmd);
		try 
		{
			pr.waitFor();
		} 
		catch (InterruptedException e) 
		{
			// Restores the interrupt flag; -1 then reports the interruption in place of an exit
			// code.
			Thread.currentThread().interrupt();
			return -1;
		}
		return pr.exitValue();
	}
	
	public String callCmdReturnString(String cmd_args) throws IOException
	{
		String cmd = "";
		
		if (platform_conf != null)
		{
			cmd = cmd + platform_conf;
		}
		cmd = cmd + g_impl_cmd + cmd_args;
		
		Process pr = Runtime.getRuntime().exec(cmd);	
		InputStream in = pr.getInputStream();
		InputStreamReader rdr = new InputStreamReader(in);  
		BufferedReader br = new BufferedReader(rdr);
		// Only the first line of output is kept; readLine gives null when the helper prints
		// nothing. The line is read before waitFor.
		String line = br.readLine();
		
		try 
		{
			pr.waitFor();
		} 
		catch (InterruptedException e) 
		{
			Thread.currentThread().interrupt();
			return "";
		}
		return line;
	}

	
	/**
     * Account.initAccountLibrary
     * Sets the location file exported as platform_conf ahead of each
     * command; a null path clears it. Resets the initialized state.
     * 
     * @param location_file location file path, or null
     */
	public void initAccountLibrary(String location_file) throws IOException
    {	
        if ( location_file == null )
        {
        	platform_conf = null;
        }
        else
        {
        	platform_conf = "/bin/env platform_conf=" + location_file + " ";
        }
       
        initialized = false;
    }
	
	
	/**
     * Account.getAccountAttribute
     * 
     * @param attr_name
     * @return account attribute string
     */	
	public String getAccountAttribute( String attr_name ) throws IOException
    {
        initialize();
        // The spaces inside get_attribute separate the subcommand from the helper path and from
        // attr_name.
        return callCmdReturnString(get_attribute + attr_name);
    }	
}
