package com.cisco.platform.install.iproduct;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/***********************************************************************/
/**
This class is the java wrapper over the iproduct implementation calls
to /usr/local/bin/base_scripts/iproduct_impl and exports methods for
performing various queries on installed products.
*/

public class Product {

    /**
     * This is a list of environment variables that are required to be 
     * passed to iproduct_impl for calls from this program to 
     * iproduct_impl to work.
     */
    
    String CISCO_INSTALL_CONF_PATH = "CISCO_INSTALL_CONF_PATH";
    String CISCO_INSTALL_BIN_PATH = "CISCO_INSTALL_BIN_PATH";
    String CISCO_PLATFORMCONF_PATH = "CISCO_PLATFORMCONF_PATH";
    String UNIT_TEST = "UNIT_TEST"; 
    
    String[] env_vars = { UNIT_TEST, 
    		CISCO_INSTALL_CONF_PATH,
    		CISCO_INSTALL_BIN_PATH,
    		CISCO_PLATFORMCONF_PATH };

    /**
     * This is a list of possible locations of the iproduct_impl 
     * implementation script we shall execute again and again for 
     * getting required information.  This list is accessed in order
     * and the first available shall be used as the command to execute
     * for these queries.
     */
    String[] impl_cmds = { "/usr/local/bin/base_scripts/iproduct_impl",
			   "/partB/usr/local/bin/base_scripts/iproduct_impl", 
			   "/cisco/bin/iproduct_impl",
			   "../iproduct_impl" };

    /**
     * This is the list of query types that may be passed as command line
     * arguments to iproduct_impl below and which will be interpreted by it
     * for appropriate actions.
     */
    
    String get_cache_info = "getCacheInfo";
    String get_attribute = "getAttribute";
    String get_product_version = "getProductVersion";
    String get_active_version = "getActiveProductVersion";
    String get_inactive_version = "getInactiveProductVersion";
    String is_active_unrestricted = "isActiveUnrestricted";
    String is_inactive_unrestricted = "isInactiveUnrestricted";
    String does_deployment_enforce_unrestricted = "doesDeploymentEnforceUnrestricted";
    String get_deployment_mode="getDeploymentMode";
    String set_deployment_mode="setDeploymentMode";

    /**
     * The following are product IDs that are known to this class.
     *
     * Note that shortname may be determined using
     * Product.getProductShortName and the description may be
     * determined using Product.getProductDescription.
     */

    public static final String product_id_callmanager = "CallManager";
    public static final String product_id_cups = "Cups";
    public static final String product_id_unityconnection = "UnityConnection";
    public static final String product_id_cuba = "Cuba";
    public static final String product_id_vipr = "ViPR";
    public static final String product_id_elm = "Elm";

    /**
     * The following are product attribute names that may be passed into
     * the getAttribute command to retrieve specific product attributes.
     */

    public static final String product_attribute_name = "name";
    public static final String product_attribute_app_url = "app_url";
    public static final String product_attribute_version = "version";
    public static final String product_attribute_shortname = "shortname";
    public static final String product_attribute_description = "description";
    public static final String product_attribute_type = "type";
    public static final String product_attribute_wizard = "app_wizard";

    /**
     * The following variable contains a default version string to be returned
     * when the backend does not give us a product version string.
     */

    final static String PRODUCT_DEFAULT_VERSION = "0.0.0.0000-0000";

    /** 
     * This is a synchronization object to synchronize all methods in the
     * Product class to avoid multiple threads from trampling on the
     * shared static metadata.
     */

    private static Object lock = new Object();

    /**
     * The following boolean tells us whether the product class was
     * instantiated or not.
     */

    private static boolean constructed = false;

    /**
     * This boolean tells us whether the calls in this class have currently
     * been initialized or not.  The calls to the class's methods can only
     * take place after initialization has been done but this is done as 
     * part of the constructor implicitly.  While the initialized value is 
     * declared here, the initialization is usually made in the initialize
     * method as part of the constructor.
     */

    private static boolean initialized = false;

    /**
     * This is the integer number of products on this system as told to us
     * by the iproduct_impl backend during initialization.
     */

    private static int number_of_products = 0;

    /**
     * This tells us whether there are cores on this deployment or not.
     * This is initialized from the iproduct_impl backend during the
     * initialization.
     */

    private static boolean cores = false;

    /**
     * This boolean is a place-holder variable to cache information
     * regarding whether the current installation is running on 
     * bridge hardware or not.
     */

    private static boolean bridge_hardware = false;

    /**
     * This is a Vector that keeps a list of all the technical IDs of all
     * products known to the system and is declared static since it need
     * not be re-initialized per class instantiation.
     */

    private static Vector<String> products = null;

    /**
     * This is a Vector that keeps a list of all the technical IDs of all
     * the components that make up the overall system for a coresident deployment.
     */

    private static Vector<String> components = null;

    /**
     * This is a Vector that keeps a list of the deployment modes available
     * for the interfaces of a system.
     */

    private static Vector<String> deployment_modes = null;

    /**
     * This is a place-holder where we shall maintain and initialize once
     * the ID of the deployment.
     */

    private static String deploy_id = "";

    /**
     * This is a place-holder where we shall maintain and initialize once
     * the name of the deployment, if any.
     */

    private static String deploy_name = "";

    /**
     * This is a place-holder where we shall cache the implementation
     * command that we found during initialization.
     */

    private static String impl_cmd = "";

    /**
     * This is a place-holder for the error file which we shall use to dump
     * errors from the iproduct_impl script.
     */

    private static File err_file = null;

    /**
     * This is the place holder for the arguments we must pass to all our
     * backend calls.
     */

    private static String err_file_arg = "";

    /**
     * This is the constructor for the Product object which particular invocation
     * currently does all the work.  No members of this class can be
     * called without this method having been called.
     */

    public Product() {
	synchronized(lock) {
	    // The constructor only runs initialization once per JVM; an IOException is swallowed,
	    // leaving constructed false so the next new Product() tries again.
	    if (!constructed)
	    try {
		// The error file must exist before initialize, because every backend call built during
		// initialization carries err_file_arg.
		initialize_error_file();
		// initialize returning false is not checked, so constructed becomes true even when the
		// backend exited nonzero; only initProductLibrary can retry after that.
		initialize();
		constructed = true;
	    } catch (IOException ex) {}
	}
    }
 
    /**
     * void initialize_proc_env(ProcessBuilder pb)
     * 
     * This method initializes the process execution environment of the
     * iproduct backend script using the ProcessBuilder object passed into 
     * this function based on Java properties "CISCO_INSTALL_CONF_PATH"  
     * and "CISCO_INSTALL_BIN_PATH" "UNIT_TEST" "CISCO_PLATFORMCONF_PATH"
     * and will arrange to pass them to the backend process that will be executed 
     * by this program.
     * If any properties "UNIT_TEST", "CISCO_INSTALL_CONF_PATH", "CISCO_INSTALL_BIN_PATH"
     * and "CISCO_PLATFORMCONF_PATH" are not available, then those are ignored.
     */
	
    private void initialize_proc_env(ProcessBuilder pb)
	throws IOException {
	
	Map<String,String> env = pb.environment();
	Properties props = System.getProperties();
	

        for(String env_var : env_vars) {
            if(props.containsKey(env_var)) {
                String val = props.getProperty(env_var);
                if(val != null) {
                    // A value given as a Java system property replaces any inherited environment
                    // value of the same name; names without a property keep whatever the parent
                    // environment had.
                    env.remove(env_var);
                    env.put(env_var,val);
                }
            }
        }
    }

    /**
     * initialize_impl_cmd
     *
     * This method initializes the implementation command we are to use with this
     * class per execution and through this class and does so based on the list
     * of candidates that this program has.
     */

    private void initialize_impl_cmd()
	throws IOException {
	
	// find the command to initialize here

	File f = null;
	// The first existing regular file wins, in list order; if none exists impl_cmd stays empty and
	// pb.start later throws IOException.
	for(int i=0; i<impl_cmds.length; i++) {
	    if ((((f = new File(impl_cmds[i])) != null) &&
		(f.isFile()))) {
		// impl_cmd is not cleared by initialize_data, so a later re-initialization keeps the old
		// command if no candidate is found anymore.
		impl_cmd = impl_cmds[i];
		break;
	    }
	}
  
    }

    /**
     * initialize_error_file
     *
     * This method creates a temporary file using the defined temporary file template
     * and does what is necessary to make sure that the file remains valid over the
     * lifetime of this class's instantiation.
     */ 

    private void initialize_error_file() {

	// create a temporary file here to collect errors from the backend
	
	try {
	    File f = File.createTempFile("iproduct_java_", ".err");
	    if ((f != null) &&
		(f.isFile())) {
		err_file = f;
		// The temp file lives until JVM exit and is shared by all instances, since err_file is
		// static and set only on first construction.
		err_file.deleteOnExit();
	    }
	} catch (Exception ex) {}

	// Falls back to /dev/null when the temp file could not be created, so err_file_arg is never
	// built from a null file and getErrors then reads nothing.
	if (err_file == null) {
	    err_file = new File("/dev/null");
	}

	err_file_arg = "err_file=";
	err_file_arg += err_file.getAbsoluteFile();
    }
	

    /**
     * initialize_data
     *
     * This method initializes all our class-level static data variables and 
     * really is only called if the class is being freshly initialized again
     * from all details and memory freed and reallocated again from scratch.
     */
	
    private void initialize_data()
	throws IOException {
	
	// initialize the datamembers.
	number_of_products = 0;
	cores = false;
	bridge_hardware = false;
	// Fresh vectors replace the old ones, so a Vector returned earlier by getProducts or
	// getComponents keeps the previous contents after a re-initialization.
	products = new Vector<String>();
	components = new Vector<String>();
	deployment_modes = new Vector<String>();
	deploy_id = "";
	deploy_name = "";

	// find out the implementation command that we can use here.

	initialize_impl_cmd();
    }


    /**
     * cache_library_information
     *
     * This method acquires from an exec of the iproduct backend scripts all information
     * returned by the getCacheInfo query and uses the returned data to
     * initialize internal cached information of the class.
     */

    private boolean cache_library_information()
	throws IOException {
	// The query and the err_file argument are joined into one argv entry, so the backend receives
	// a single space-separated string such as "getCacheInfo err_file=/tmp/iproduct_java_123.err"
	// and must split it itself.
	ProcessBuilder pb = new ProcessBuilder(impl_cmd,get_cache_info+" "+err_file_arg);
    	
    	initialize_proc_env(pb);
    	
	Process proc = pb.start();

	InputStream is = proc.getInputStream();
	InputStreamReader isr = new InputStreamReader(is);
	BufferedReader br = new BufferedReader(isr);
  
	String line = "";

	// All of stdout is read before waitFor so the child cannot block on a full pipe; stderr is not
	// read here, and the backend is expected to write errors to the err_file instead.
	while ((line = br.readLine()) != null) {
	    // Splitting on every "=" keeps only the text between the first and second "=", so
	    // "deployment_name=a=b" caches "a"; a line with no "=" or an empty value is skipped.
	    String[] tokens = line.trim().split("=");
            int key_idx = 0;
            int val_idx = 1;
	    if ((tokens.length>1) &&
		(tokens[val_idx].length()>0)) {
		if (tokens[key_idx].equals("deployment_id")) {
		    deploy_id = tokens[val_idx];
		} else if (tokens[key_idx].equals("deployment_name")) {
		    deploy_name = tokens[val_idx];
		} else if ((tokens[key_idx].equals("deployment_cores")) &&
			   (tokens[val_idx].equals("1"))) {
		    cores = true;
		} else if (tokens[key_idx].equals("product_list")) {
		    // Several spaces in a row yield empty entries, which the length check below drops;
		    // "product_list=A  B" counts two products, not three.
		    String[] product_list = tokens[val_idx].split(" ");
		    for(int i=0; i<product_list.length; i++) {
			if (product_list[i].length()>0) {
			    // This count is only ever incremented here, so it matches products.size() as long
			    // as product_list appears at most once; a second product_list line adds to both.
			    number_of_products++;
			    products.addElement(product_list[i]);
			}
		    }
		} else if (tokens[key_idx].equals("component_list")) {
		    String[] component_list = tokens[val_idx].split(" ");
		    for(int i=0; i<component_list.length; i++) {
			if (component_list[i].length()>0) {
			    components.addElement(component_list[i]);
			}
		    }
		} else if (tokens[key_idx].equals("deployment_modes")) {
		    String[] mode_list = tokens[val_idx].split(" ");
		    for(int i=0; i<mode_list.length; i++) {
			if(mode_list[i].length()>0) {
			    deployment_modes.addElement(mode_list[i]);
			}
		    }
		} else if(tokens[key_idx].equals("bridge_hardware")){
			// A value of "0" is what sets the flag to true; any other value leaves it false.
			if(tokens[val_idx].equals("0")){
				bridge_hardware = true;
			}
		}
	    }
	}
	try {
	    // A nonzero exit or an interrupt makes initialize fail, but anything already parsed above
	    // stays cached in the static fields.
	    int process_return_value = proc.waitFor();
	    if (process_return_value == 0) {
		return true;
	    }
	}       
	catch (Exception ex) {
	}
	return false;
    }

    /**
     * initialize
     *
     * This method does the work of initializing all data variables and doing so from
     * the information we may be able to acquire from calling out to the implementation
     * script.
     */

    private boolean initialize()
	throws IOException {

	synchronized(lock) {

	    // Both the constructor and initProductLibrary enter here holding lock; Java monitors are
	    // reentrant, so the nested synchronized is harmless.
	    if (initialized)
		return true;

	    // initialize all data variables for our implementation.

	    initialize_data();

	    // get the library's information and cache it here and stop.
	    
	    if (!cache_library_information()) {
		return false;
	    }

	    // remember that we are initialized

	    initialized = true;

	}

	return true;
    }

    /**
     * execCmdReturnsString
     *
     * This method creates a process to execute the command that we have
     * found in the iproduct_impl list and passes the query, cmd to it and
     * waits for the output, ret_str, to be printed to stdout before
     * returning this string.
     */

    private String 
	execCmdReturnsString(String cmd) 
	throws IOException {

	// all interaction is done in the impl_cmd and we shall carry 
	// the error_file arg

	ProcessBuilder pb = new ProcessBuilder(impl_cmd,cmd+" "+err_file_arg);
    	
    	initialize_proc_env(pb);
    	
	Process proc = pb.start();

	InputStream is = proc.getInputStream();
	InputStreamReader isr = new InputStreamReader(is);
	BufferedReader br = new BufferedReader(isr);

	// Only the first stdout line is returned, and it is null when the backend prints nothing; the
	// exit status is ignored.
	String ret_str = br.readLine();

	try {
	    proc.waitFor();
	}       
	catch (InterruptedException ex) {
	    Thread.currentThread().interrupt();
	    // An interrupt while waiting discards the line already read and returns an empty string
	    // instead.
	    ret_str = "";
	} 

	return ret_str;
    }

    /**
     * execCmdReturnsBoolean
     *
     * This method executes the command, cmd, passed into the process flow as required
     * and returns truth or false based on if the command exited cleanly or not.
     */

    private boolean 
	execCmdReturnsBoolean(String cmd) 
	throws IOException {

    ProcessBuilder pb = new ProcessBuilder(impl_cmd,cmd+" "+err_file_arg);
    
	try {
		
    	initialize_proc_env(pb); 	
    	
    	Process proc = pb.start();

    	// Only the exit status matters here; stdout is never read, so a backend that prints a lot
    	// could block on a full pipe.
    	int process_return_value = proc.waitFor();
    
	    if (process_return_value == 0) {
    		return true;
    	}
    }
    catch (Exception ex) {
	    // intentionally empty
    }
    return false;
    }

    /**
     * isItemInList
     * 
     * This function compares the item expected to the items available 
     * in the list vector and returns true if it is present.
     */

    public boolean 
	iproductIsItemInList(String item, Vector<String>list) 
	throws IOException {
	// An empty list returns false without calling contains; a null list throws
	// NullPointerException, which happens only before the first initialize_data.
	if (list.size() > 0) {
	    return list.contains(item);
	}
	return false;
    }

    /**
     * initProductLibrary
     *
     * This method reinitializes the product library by clearing the
     * initialized state and calling our initialize function.  The
     * argument is ignored.
     */

    public boolean
    	initProductLibrary(String buffer)
	throws IOException {
	// Cleared outside lock, so a concurrent initialize may see either value; initialize itself
	// rebuilds all cached data under lock.
	initialized = false;
	return initialize();
    }

    /**
     * getErrors
     *
     * This function returns the error string that was returned to 
     * us for the execution of the iproduct_impl script and should
     * be called if any of the other iproduct library calls returns
     * back an error and this method can be used to try and retrieve
     * the error that was requested.
     */

    public String
	getErrors() {
    	String ret_str = "";
	BufferedReader br = null;
	try {
	    String line;
	    br = new BufferedReader(new FileReader(err_file));
	    while ((line = br.readLine()) != null) {
		// Lines are joined with no separator, so two error lines "a" and "b" come back as "ab".
		ret_str = ret_str + line;
	    }
	} catch (IOException ex) {
	    // intentionally empty
	} finally {
	    try {
		if (br != null)
		    br.close();
	    } catch (IOException ex) {
		// intentionally empty
	    }
	}
	return ret_str;
    }

    /**
     * isProductInstalled
     *
     * This method returns true or false as to whether the product id, prod_id,
     * is present in the static list of cached products on the system and is 
     * done by comparing the technical IDs.
     */

    public boolean
	isProductInstalled(String prod_id)
	throws IOException {
	return iproductIsItemInList(prod_id,products);
    }
		
    /**
     * numberOfProducts
     *
     * This method returns the number of products that we found on this system based
     * on an initial count and cached during the running of the constructor.
     */

    public int 
	numberOfProducts() 
	throws IOException {
	return number_of_products;
    }
			
    /**
     * getProducts
     *
     * This method returns the static vector of products that was first
     * queried and initialized as part of this class's creation.
     */

    public Vector<String> 
	getProducts() 
	throws IOException {
	return products;
    }
	
    /**
     * iproductGetAttribute
     *
     * This method queries the backend for the attribute, attr, of the
     * product passed in and returns the first line of the backend's output.
     */

    public String
	iproductGetAttribute(String product, String attr) 
	throws IOException {
	return execCmdReturnsString(get_attribute+" "+product+" "+attr);
    }

    /**
     * getProductName
     * 
     * This method returns the name for a product known only to 
     * the iproduct_api library.
     */

    public String 
	getProductName(String product) 
	throws IOException {
	return iproductGetAttribute(product,product_attribute_name);
    }

    /**
     * getProductShortName
     * 
     * This method returns the short name for a product known only to
     * the iproduct_api library.
     */

    public String 
	getProductShortName(String product) 
	throws IOException {
	return iproductGetAttribute(product,product_attribute_shortname);
    }

    /**
     * getProductDescription
     * 
     * This method returns the description for a product known only to
     * the iproduct_api library.
     */

    public String 
	getProductDescription(String product) 
	throws IOException {
	return iproductGetAttribute(product,product_attribute_description);
    }

    /**
     * getProductVersion
     *
     * This method returns the product version for the system.  We shall
     * only return what the backend gives us.
     */

    public String 
	getProductVersion() 
	throws IOException {
	// Unlike the active and inactive queries, no default is substituted, so this may return null.
	return execCmdReturnsString(get_product_version);
    }

    /**
     * getActiveProductVersion
     *
     * This method returns the active version for a product known only to
     * the iproduct_api library, or PRODUCT_DEFAULT_VERSION if the backend
     * returns no version.
     */

    public String 
	getActiveProductVersion(String product) 
	throws IOException {
	String ret_str = execCmdReturnsString(get_active_version+" "+product);
	// Both a null line (no output) and an empty line are replaced with PRODUCT_DEFAULT_VERSION, so
	// callers never get null here.
	if ((ret_str == null) ||
	    (ret_str.length()<=0))
	    ret_str = PRODUCT_DEFAULT_VERSION;
	return ret_str;
    }

    /**
     * getInactiveProductVersion
     *
     * This method returns the inactive version for a product known only to
     * the iproduct_api library, or PRODUCT_DEFAULT_VERSION if the backend
     * returns no version.
     */

    public String 
	getInactiveProductVersion(String product) 
	throws IOException {
	String ret_str = execCmdReturnsString(get_inactive_version+" "+product);
	if ((ret_str == null) ||
	    (ret_str.length() <= 0))
	    ret_str = PRODUCT_DEFAULT_VERSION;
	return ret_str;
    }

    /**
     * isActiveUnrestricted
     *
     * This method returns a boolean indicating whether the backend determined 
     * the active version to be unrestricted build or not.
     */

    public boolean isActiveUnrestricted() 
	throws IOException {
	return execCmdReturnsBoolean(is_active_unrestricted);
    }

    /**
     * isInactiveUnrestricted
     *
     * This method returns a boolean indicating whether the backend determined 
     * the inactive version to be unrestricted build or not.
     */

    public boolean isInactiveUnrestricted() 
	throws IOException {
	return execCmdReturnsBoolean(is_inactive_unrestricted);
    }

    /**
     * getDeploymentID
     *
     * This method returns the identifier for this deployment, if it exists, that was
     * cached by the constructor for this class.
     */

    public String 
	getDeploymentID() 
	throws IOException {
	return deploy_id;
    }

    /**
     * getDeploymentName
     *
     * This method returns the name for this deployment, if it exists, that was 
     * cached by the constructor for this class.
     */ 

    public String 
	getDeploymentName() 
	throws IOException {
	return deploy_name;
    }

    /**
     * isDeployedStandalone
     *
     * This method returns true if the deployment was not coresident and false if
     * it were coresident and is only known after the constructor does
     * all of its work.
     */
    
    public boolean 
	isDeployedStandalone() 
	throws IOException {
	// Reads the cached cores flag; deployment_cores must be exactly "1" to count as coresident.
	return !cores;
    }

    /**
     * isDeployedCoresident
     *
     * This method returns true if the deployment is coresident and exact opposite of 
     * isDeployedStandalone.
     */ 

    public boolean 
	isDeployedCoresident() 
	throws IOException {
	return !isDeployedStandalone();
    }

    /**
     * isServerBridgeHardware
     *
     * This method returns the cached bridge hardware flag reported by
     * the backend during initialization.
     */
    
    public boolean
		isServerBridgeHardware() 
	throws IOException {
	return bridge_hardware;
    }
    
    
    /**
     * doesDeploymentEnforceUnrestricted
     *
     * This method returns true if the deployment is configured to only install
     * unrestricted software.
     */
    
    public boolean doesDeploymentEnforceUnrestricted() 
	throws IOException {
	return execCmdReturnsBoolean(does_deployment_enforce_unrestricted);
    }

    /**
     * getProductWizard
     * 
     * This method returns the guiapp wizard for a product known only to
     * the iproduct_api library.
     */

    public String 
	getProductWizard(String product) 
	throws IOException {
	return iproductGetAttribute(product,product_attribute_wizard);
    }

    /**
     * getComponents
     * 
     * This method returns the components for the overall system as a vector object.
     */

    public Vector<String> 
	getComponents() 
	throws IOException {
	return components;
    }

    /**
     * isComponentIncluded
     *
     * This method returns true or false as to whether a given component is part of the
     * deployment or not.
     */

    public boolean
	isComponentIncluded(String component) 
	throws IOException {
	return iproductIsItemInList(component,components);
    }

    /**
     * getProductAttribute
     *
     * This method returns the value of the attribute attr for the product, prod_id.
     */

    public String getProductAttribute(String prod_id, String attr) throws IOException{
	return iproductGetAttribute(prod_id, attr);
    }

    /**
     * getDeploymentModes
     *
     * This method returns a vector whose contents are the deployment modes
     * supported by all interfaces on the system.
     */
    
    public Vector<String> getDeploymentModes() throws IOException{
	return deployment_modes;
    }

    /**
     * getDeploymentMode
     *
     * This method returns the current deployment mode, aka interface mode 
     * of all interfaces on this system.
     */
    
    public String getDeploymentMode() throws IOException{
	return execCmdReturnsString(get_deployment_mode);
    }

    /**
     * setDeploymentMode
     *
     * This method returns true if the new deployment mode, aka interface
     * mode could be set correctly.
     */

    public boolean setDeploymentMode(String deployment_mode) throws IOException{
	// A null or empty mode never starts the backend and reports false.
	if (deployment_mode != null && !deployment_mode.isEmpty()) {
	    // The mode is appended unquoted, so a value containing spaces reaches the backend as extra
	    // words in the same argument.
	    return execCmdReturnsBoolean(set_deployment_mode+" "+deployment_mode);
	} else {
	    return false;
	}
    }

}				// class Product
/***********************************************************************/
