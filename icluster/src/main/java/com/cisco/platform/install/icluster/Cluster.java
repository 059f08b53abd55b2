package com.cisco.platform.install.icluster;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Cluster
{
	/////////////////////////////////////////
	// Relevant data for the icluster_impl //
	/////////////////////////////////////////
	String[] impl_cmds = { 		"/usr/local/bin/base_scripts/icluster_impl", 
						"/partB/usr/local/bin/base_scripts/icluster_impl",
						"/cisco/bin/icluster_impl",
						"../icluster_impl", 
						"./icluster_impl" };
	String is_node_master = "isNodeMaster";
	String is_node_clustered = "isNodeClustered";
	String get_cluster_attribute = "getClusterAttribute";

	private String impl_cmd = "";

	/////////////////////////////////////////
	// Attributes available via the icluster_impl //
	/////////////////////////////////////////
	public static final String cluster_attribute_master  = "cluster_attribute_master";
	public static final String cluster_attribute_masterhostname = "cluster_attribute_masterhostname";
	public static final String cluster_attribute_masteripaddr = "cluster_attribute_masteripaddr";


	/////////////////////////////////////////
	// Private Methods				//
	/////////////////////////////////////////
	private void initialize_impl_cmd() throws IOException {
		File fpointer = null;
		// Go through the list of implementations
		// Stop if find a file's location
		for ( int i = 0; i< impl_cmds.length; i++){
			fpointer = new File(impl_cmds[i]);
			// The first existing regular file in list order wins; the relative entries depend on
			// the working directory.
			if ((fpointer != null) && (fpointer.isFile())){
				impl_cmd = impl_cmds[i];
				return;
			}
		}
		// if file not found impl_cmd remains 
		// empty causing unsatisfactory results subsequently
	}
	
	
	private int callCmdReturnInt(String cmdparms) throws IOException{
		// exec splits this on whitespace, so a path or parameter containing spaces breaks into
		// separate arguments.
		String execString = impl_cmd + " " + cmdparms;
		int retCode=0;
		Process proc = Runtime.getRuntime().exec(execString);
		try{
			proc.waitFor();
			retCode = proc.exitValue();
		}catch (InterruptedException exp) {Thread.currentThread().interrupt(); retCode = -1;}
		return retCode;
	}
	
	private String callCmdReturnString(String cmdparms) throws IOException{
		String execString = impl_cmd + " " + cmdparms;
		String retString="";
		Process proc = Runtime.getRuntime().exec(execString);
		InputStream stdin = proc.getInputStream();
		InputStreamReader isr = new InputStreamReader(stdin);
		BufferedReader br = new BufferedReader(isr);
		// Only the first line of output is returned; null if the command printed nothing.
		retString = br.readLine();
		try{
			proc.waitFor();
		}catch (InterruptedException exp) {Thread.currentThread().interrupt(); retString = "";}
		return retString;
	}

	private boolean initialized = false;
	private void initialize() throws IOException{
		if (initialized)
			return ;
		initialize_impl_cmd();
		// The exit status is the answer: 0 means true, any other code means false, so a missing or
		// failing script reads as not master and not clustered.
		master = callCmdReturnInt(is_node_master)==0;
		clustered = callCmdReturnInt(is_node_clustered)==0;
		// Set only after both queries finish, so an IOException leaves the object uninitialized
		// and the next call retries.
		initialized = true ;
	}
	
	private boolean master=false;
	private boolean clustered=false;
	
	public Cluster() {
		
	}

	/**
	 * @param iclusterJniLibrary unused
	 * @param iclusterPath unused
	 * @return always true; re-runs the icluster_impl lookup and determines 
	 * 		   information about the cluster's master / slave and clustering state
	 */
	public boolean initClusterLibrary(String iclusterJniLibrary, String iclusterPath) throws IOException{
		// Clearing the flag forces the script lookup and both status queries to run again.
		initialized = false ;
		initialize();
		return true; // to conform to the signature of the function.
	}

	/**
	 * @return whether the current node is master or not
	 */
	public boolean isNodeMaster() throws IOException{
		initialize();
		return master;
	}

	/**
	 * @return whether the current node is clustered or not
	 */
	public boolean isNodeClustered()  throws IOException{
		initialize();
		return clustered;
	}

	/**
	 * @param clusterAttributeId
	 * @return returns the attribute for the cluster. The attributes are identified by the constants
	 * defined in this class such as cluster_attribute_master
	 */
	public String getClusterAttribute(String clusterAttributeId) throws IOException{
		initialize();
		return  callCmdReturnString(get_cluster_attribute + " " + clusterAttributeId);
	}


}
