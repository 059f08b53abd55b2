/*
 * Records install, upgrade, backup and boot events by running an external history helper as root
 * and returning the first line it prints. Each public ihistory_* method passes a fixed action name
 * plus two caller arguments through initialize, which captures the process environment and locates
 * the helper, and then through callLogAction, which builds the sudo command line. The chosen
 * helper path and the environment array are held in fields and reused by every later call.
 * readFirstLine collects the child's output and waits for it to exit.
 */
package com.cisco.platform.install.ihistory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class History 
{
	
	String INSTALL_CONF="install_conf";
	/**
	 * Candidate helper locations, tried in this order; the first one that exists as a regular file
	 * is used.
	 */
	String[] impl_cmds={"/usr/local/bin/base_scripts/ihistory_impl",
						"/partB/usr/local/bin/base_scripts/ihistory_impl",
						"/cisco/bin/ihistory_impl",
						"../ihistory_impl"};
	/**
	 * Action names handed to the helper as its first argument, one for each public wrapper method.
	 */
	String hist_basic_install="ihistory_basic_install";
        String hist_manufacturing_install="ihistory_manufacturing_install";
	String hist_upgrade_during_install="ihistory_upgrade_during_install";
	String hist_upgrade="ihistory_upgrade"; 
        String hist_bridge_upgrade="ihistory_bridge_upgrade";
	String hist_cop_install="ihistory_cop_install";
	String hist_switch_version="ihistory_switch_version";
	String hist_system_restart="ihistory_system_restart";
	String hist_system_shutdown="ihistory_system_shutdown";
	String hist_boot="ihistory_boot";
	String hist_serverpak_install="ihistory_serverpak_install";

	String hist_drs_backup="ihistory_drs_backup";
	String hist_drs_restore="ihistory_drs_restore";
	String hist_Migrate_Upgrade="ihistory_Migrate_Upgrade";

	boolean initialized =false;
	String install_conf="";
	String impl_cmd="";
	/**
	 * Environment passed to every helper process: the install_conf entry first, then each line
	 * printed by /bin/env.
	 */
	String[] env =null;

	public void initialize_env() throws IOException
	{
		String read="";
		String[] lenv =null;
		// Built from install_conf when this method runs, so the field must be set before
		// initialize is called.
		String[] add = {INSTALL_CONF + "=" + install_conf};	
		Process process = Runtime.getRuntime().exec("/bin/env");
		InputStream in = process.getInputStream();
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader br = new BufferedReader(isr);
		String line;
		// Joins the output with newlines so the later split rebuilds one entry per line, e.g.
		// "A=1\nB=2\n" gives ["A=1","B=2"] and env becomes three entries.
		while ( (line = br.readLine()) != null)
		{
			read += line;
			read += "\n";
		}
		try {
					process.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if ( read != null )
		lenv = read.split("\n");

		if ( lenv != null ) {
				env = new String[ lenv.length + add.length];
				System.arraycopy(add, 0, env, 0, add.length);
				System.arraycopy(lenv, 0, env, add.length, lenv.length);

		} else {
			env = add;
		}

	}

	/**
	 * Leaves impl_cmd unchanged when no candidate is a regular file.
	 */
	public void initialize_impl_cmd() throws IOException
	{
		for(int i=0; i< impl_cmds.length; i++)
		{
			File ff = null;
			if ( (ff = new File(impl_cmds[i])) != null && ff.isFile() ) {
				impl_cmd = impl_cmds[i];
				break;
			}
		}
	}

	public void initialize() throws IOException
	{
		if ( initialized ) return;
		initialize_env();
		initialize_impl_cmd();
	}

	/**
	 * Splits action on runs of whitespace after trimming, so "  act  x y" becomes the arguments
	 * act, x and y after the helper path.
	 */
	public String callLogAction( String action ) throws IOException
	{
		initialize();
		List<String> cmd = new ArrayList<String>(Arrays.asList("sudo", "-u", "root", impl_cmd));
		cmd.addAll(Arrays.asList(action.trim().split("\\s+")));
		// The helper path is always placed after sudo -u root, even when impl_cmd is empty.
		Process process = Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]), env);
		return readFirstLine(process);
	}

	/**
	 * Unlike the public overload, this one adds impl_cmd only when it is non-empty and sends
	 * action unsplit; a null arg becomes the text "null" through String.valueOf.
	 */
	private String callLogAction( String action, String arg1, String arg2 ) throws IOException
	{
		List<String> cmd = new ArrayList<String>(Arrays.asList("sudo", "-u", "root"));
		if ( impl_cmd.length() > 0 )
			cmd.add(impl_cmd);
		cmd.add(action);
		cmd.add(String.valueOf(arg1));
		cmd.add(String.valueOf(arg2));
		Process process = Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]), env);
		return readFirstLine(process);
	}

	/**
	 * Returns null if the process prints nothing, since readLine returns null at end of stream.
	 */
	private String readFirstLine( Process process ) throws IOException
	{
		InputStream in = process.getInputStream();
		InputStreamReader isr = new InputStreamReader(in);
		BufferedReader br = new BufferedReader(isr);
		// Only the first line is read; waitFor then blocks until the process exits.
		String line = br.readLine();
		try {
					process.waitFor();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can see it, and reports an empty result
			// instead of the line.
			Thread.currentThread().interrupt();
			return "";
		}
		return line;
	}

	/**
	 * Each wrapper runs initialize itself because the private overload it calls does not.
	 */
	public String ihistory_basic_install(String arg1, String arg2) throws IOException{
		initialize();
		return callLogAction(hist_basic_install, arg1, arg2);
	}

	public String ihistory_manufacturing_install(String arg1, String arg2) throws IOException{
		initialize();
		return callLogAction(hist_manufacturing_install, arg1, arg2);
	}

	public String ihistory_upgrade_during_install(String arg1, String arg2) throws IOException{
		initialize();
		return callLogAction(hist_upgrade_during_install, arg1, arg2);
	}

	public String ihistory_upgrade(String arg1, String arg2) throws IOException{
		initialize();
		return callLogAction(hist_upgrade, arg1, arg2);
	}

	public String ihistory_bridge_upgrade(String arg1, String arg2) throws IOException{
		initialize();
		return callLogAction(hist_bridge_upgrade, arg1, arg2);
	}

	public String ihistory_cop_install(String arg1, String arg2) throws IOException{
		initialize();
		return callLogAction(hist_cop_install, arg1, arg2);
	}

	public String ihistory_switch_version(String arg1, String arg2) throws IOException{
		initialize();
		return callLogAction(hist_switch_version, arg1, arg2);
	}

	public String ihistory_system_restart(String arg1, String arg2) throws IOException{
		initialize();
		return callLogAction(hist_system_restart, arg1, arg2);
	}

	public String ihistory_system_shutdown(String arg1, String arg2) throws IOException{
		initialize();
		return callLogAction(hist_system_shutdown, arg1, arg2);
	}

	public String ihistory_boot(String arg1, String arg2) throws IOException{

		initialize();
		return callLogAction(hist_boot, arg1, arg2);
	}

	public String ihistory_serverpak_install(String arg1, String arg2) throws IOException{
		initialize();
		return callLogAction(hist_serverpak_install, arg1, arg2);
	}

	public String ihistory_drs_backup(String arg1, String arg2) throws IOException{
		initialize();
		return callLogAction(hist_drs_backup, arg1, arg2);
	}

	public String ihistory_drs_restore(String arg1, String arg2) throws IOException{
		initialize();
		return callLogAction(hist_drs_restore, arg1, arg2);
	}

        public String ihistory_Migrate_Upgrade(String arg1, String arg2) throws IOException{
                initialize();
                return callLogAction(hist_Migrate_Upgrade, arg1, arg2);
        }

}
