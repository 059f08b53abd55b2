/*
 * Runs an external helper script, as a child process, to learn whether this node is master and to
 * read named certificate attributes. Each sub-command string is appended to the script path and
 * split on whitespace, and an optional argument is added after it. A configuration value set
 * through initCertificateLibrary is passed to every child in its environment. The master flag is
 * computed once by initialize and cached until initCertificateLibrary clears it, so both public
 * queries call initialize first.
 */
package com.cisco.platform.install.icertificate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Certificate {
    // implementation command
    String g_impl_cmd = "/usr/local/bin/base_scripts/icertificate_impl";
    // sub-command that queries a certificate attribute
    String get_attribute = " getCertificateAttribute ";
    // sub-command whose exit code tells whether the current node is master
    String is_node_master = " isNodeMaster";


    public static final String certificate_attribute_master          ="certificate_attribute_master";
    public static final String certificate_attribute_x509certorg     ="certificate_attribute_x509certorg";
    public static final String certificate_attribute_x509certunit    ="certificate_attribute_x509certunit";
    public static final String certificate_attribute_x509certlocation="certificate_attribute_x509certlocation";
    public static final String certificate_attribute_x509certstate   ="certificate_attribute_x509certstate";
    public static final String certificate_attribute_x509certcountry ="certificate_attribute_x509certcountry";
    public static final String certificate_attribute_hostname        ="certificate_attribute_hostname";
    public static final String certificate_attribute_adminname       ="certificate_attribute_adminname";
    public static final String certificate_attribute_masterhostname  ="certificate_attribute_masterhostname";
    public static final String certificate_attribute_masteripaddr    ="certificate_attribute_masteripaddr";

    

    /**
     * Guards the cached master flag so the node-master script runs at most once per configuration.
     */
    boolean initialized = false;
    String certificate_conf = null;
    private String certificate_conf_value = null;
    boolean master = false;

    // only used in testing
    public void testSetImplCmd(String cmd) {
	if(cmd != null)
	    g_impl_cmd = cmd;
    }

    public void initialize() throws IOException {
	if(initialized)
	    return;
	master = false;
	if(callCmdReturnInt(is_node_master) == 0)
	    master = true;
	initialized = true;
    }

    /**
     * For example, the path plus " isNodeMaster" splits into [path, "isNodeMaster"]. A non-null
     * arg is appended unsplit, so spaces inside it stay one argument, while spaces in the path
     * would split it.
     */
    private Process startCmd(String cmd, String arg) throws IOException {
	List<String> args = new ArrayList<String>();
	StringTokenizer st = new StringTokenizer(g_impl_cmd + cmd);
	while(st.hasMoreTokens())
	    args.add(st.nextToken());
	if(arg != null)
	    args.add(arg);
	ProcessBuilder pb = new ProcessBuilder(args);
	// When no value was configured, the child just inherits this process's environment unchanged.
	if(certificate_conf_value != null)
	    pb.environment().put("certificate_conf", certificate_conf_value);
	return pb.start();
    }

    public int callCmdReturnInt(String cmd) throws IOException {
	Process proc = startCmd(cmd, null);
	try {
	    proc.waitFor();
	    return proc.exitValue();
	} catch(InterruptedException e) {
	    // Restoring the interrupt flag lets callers higher up still see the interruption.
	    Thread.currentThread().interrupt();
	}
	// An interrupted wait returns -1, which initialize() reads as not master.
	return -1;
    }

    public String callCmdReturnString(String cmd) throws IOException {
	return callCmdReturnString(cmd, null);
    }

    private String callCmdReturnString(String cmd, String arg) throws IOException {
	Process proc = startCmd(cmd, arg);

	InputStream stdin = proc.getInputStream();
	InputStreamReader isr = new InputStreamReader(stdin);
	BufferedReader br = new BufferedReader(isr);

	// Only the first line of standard output is returned; an empty output yields null.
	String line = br.readLine();

	try {
	    proc.waitFor();
	} catch(InterruptedException e) {
	    Thread.currentThread().interrupt();
	    // An interrupted wait discards the line already read and returns an empty string instead.
	    return "";
	}
	return line;
    }


    public void initCertificateLibrary(String input) throws IOException {
	certificate_conf=null;
	certificate_conf_value=input;
	if(input != null)
	    certificate_conf="export certificate_conf="+input+"; ";
	// Clearing the flag makes the next query rerun the master check with the new environment
	// value.
	initialized = false;
    }

    public boolean isNodeMaster() throws IOException{
	initialize();
	return master;
    }

    public String getCertificateAttribute(String attribute) throws IOException{
	initialize();
	// The attribute name reaches the script as its own argument after the sub-command.
	return callCmdReturnString(get_attribute, attribute);
    }
}
