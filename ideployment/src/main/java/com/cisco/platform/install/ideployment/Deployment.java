/*
 * Wraps an external helper program, ideployment_impl, that reports deployment details. On first
 * use the class finds the helper on a search path, runs it with getCacheInfo, parses its key=value
 * output into fields and caches them. Each public getter calls initialize, which returns at once
 * after a successful run. Feature queries start a new helper process on every call. Each run gets
 * an err_file argument naming a temp file that getErrors reads back, and selected JVM system
 * properties override the child's environment.
 */
package com.cisco.platform.install.ideployment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class Deployment
{
   /**
    * Names of system properties that, when set, override the same-named variables in each child
    * process environment.
    */
   String CISCO_INSTALL_CONF_PATH = "CISCO_INSTALL_CONF_PATH";
   String CISCO_INSTALL_BIN_PATH  = "CISCO_INSTALL_BIN_PATH";
   String CISCO_PLATFORMCONF_PATH = "CISCO_PLATFORMCONF_PATH";
   String [] env_vars = {
         CISCO_INSTALL_CONF_PATH,
         CISCO_INSTALL_BIN_PATH,
         CISCO_PLATFORMCONF_PATH
   };

   static final String DEFAULT_API_PATH = "/opt/cisco/install/bin";
   /**
    * Search order for the helper: the install bin directory, then "..", which is resolved against
    * the working directory.
    */
   String [] api_path = {DEFAULT_API_PATH, ".." };

   String get_cache_info = "getCacheInfo";
   String get_feature    = "getDeploymentInstallFeature";

   boolean initialized = false;
   int number_of_apps  = 0;
   List<String> apps   = new Vector<String>();
   String deploy_id    = "";
   String deploy_name  = "";
   String deploy_desc  = "";
   String deploy_url   = "";
   String impl_cmd     = "";
   File   err_file     = null;
   String err_file_arg = "";

   /**
    * The error file is set up before initialize because every helper command carries err_file_arg.
    * Failures are swallowed, and later getters retry initialize.
    */
   public Deployment()
   {
      try {
         initialize_error_file();
         initialize();
      } catch (Exception ex) {
         // Do nothing ...
      }
   }

   /**
    * Only names that are present as system properties with non-null values replace the inherited
    * variable; any other variable keeps the parent process's value.
    */
   private void initialize_proc_env( ProcessBuilder pb ) 
      throws IOException
   {
      Map<String, String> env = pb.environment();
      Properties sys_properties = System.getProperties();
      String env_value = null;

      for ( int i = 0 ; i < env_vars.length ; i++) {
         String var = env_vars [i];
         if (sys_properties.containsKey(var)) {
            env_value = sys_properties.getProperty(var);
            if (env_value != null) {
               env.remove(var);
               env.put(var, env_value);
            }
         }
      }
   }

   private void initialize_path_data()
   {
      String api_string = DEFAULT_API_PATH + " " + "..";

      try {
         Properties sys_properties = System.getProperties();
         if (sys_properties.containsKey(CISCO_INSTALL_BIN_PATH)) {
            api_string = sys_properties.getProperty(CISCO_INSTALL_BIN_PATH)
                         + " " + "..";
         }
      } catch (Exception ex) {
      }

      // For example, the property "/x/bin" gives ["/x/bin", ".."]; a property value containing
      // spaces yields extra entries.
      api_path = api_string.split(" ");
   }

   private void initialize_impl_cmd() throws IOException
   {
      File api_file = null;

      // The first entry where ideployment_impl is a regular file wins; if none match, impl_cmd
      // keeps its previous value.
      for (int i = 0 ; i < api_path.length ; i++ ) {
         String api_impl = api_path[i] + "/ideployment_impl";
         api_file        = new File(api_impl);
         if (api_file != null && api_file.isFile()) {
            impl_cmd     = api_impl;
            break;
         }

      }
   }

   private void initialize_error_file()
   {
      try {
         // The file is created in the default temp directory and deleted at JVM exit; /dev/null is
         // the fallback, so err_file is never null afterwards.
         File error  = File.createTempFile(".ideployment_java_", ".err") ;
         if (error != null && error.isFile()) {
            err_file = error;
            err_file.deleteOnExit();
         }
      } catch (Exception ex) {
      }

      if (err_file == null) {
         err_file = new File ("/dev/null");
      }

      err_file_arg = "err_file=" + err_file.getAbsoluteFile();
   }

   private void initialize_data() throws IOException 
   {
      // Cached fields are reset so that a re-query does not append to the previous app list or
      // count.
      number_of_apps = 0;
      apps           = new Vector<String>();
      deploy_id      = "";
      deploy_name    = "";
      deploy_desc    = "";
      deploy_url     = "";

      initialize_path_data();
      initialize_impl_cmd();
   }

   private boolean cache_library_information() throws IOException
   {
      // Execute 'getCacheInfo' from the deploymentlib details as obtained 
      // by 'initialize'.
      ProcessBuilder pb = new ProcessBuilder (impl_cmd, 
         get_cache_info + " " + err_file_arg);

      initialize_proc_env(pb);
      Process proc = pb.start();
      String line;
      BufferedReader br = new BufferedReader(
         new InputStreamReader(proc.getInputStream()));

      int par = 0; // Index for array returned by split().
      int val = 1; // Index for array returned by split().

      while ((line = br.readLine()) != null) {
         // For example, "deployment_name=Foo" splits into ["deployment_name","Foo"]; text after a
         // second "=" is dropped, and lines with no value are skipped.
         String sarr[] = line.trim().split("=");
         if (sarr.length > 1 && sarr[val].length() > 0) {
            if (sarr[par].equals("deployment_id")) {
               deploy_id    = sarr[val];
            } else if (sarr[par].equals("deployment_name")) {
               deploy_name  = sarr[val];
            } else if (sarr[par].equals("deployment_desc")) {
               deploy_desc  = sarr[val];
            } else if (sarr[par].equals("deployment_url")) {
               deploy_url   = sarr[val];
            } else if (sarr[par].equals("list_of_apps")) {
               // Empty tokens from repeated spaces are skipped, so "a  b" counts two apps.
               String []apps_arr = sarr[val].split(" ");
               for (int i = 0 ; i < apps_arr.length ; i++) {
                  if (apps_arr[i].length() > 0) {
                     number_of_apps++;
                     apps.add(apps_arr[i]);
                  }
               }
            }
         }
      }

      try {
         // All output is read before waiting. A nonzero exit leaves initialized false, so the next
         // getter reruns the helper, while fields parsed so far stay set.
         int status = proc.waitFor();
         if (status != 0) return false;
      } catch (Exception ex) {
         return false;
      }

      return true;
   }

   /**
    * Synchronized so concurrent first calls run the helper only once; initialized is set only
    * after a successful run.
    */
   private synchronized boolean initialize() throws IOException
   {
      if (initialized)        return true;
      initialize_data();
      if (!cache_library_information()) return false;
      initialized = true;
      return true;
   }

   // Helper method executes the 'command', and expects the return to be 
   // a string token (null when the command prints nothing).

   private String execCmdReturnsString(String command)  throws IOException
   {
      ProcessBuilder pb = new ProcessBuilder (impl_cmd, 
         command + " " + err_file_arg);
      initialize_proc_env(pb);
      Process proc = pb.start();
      String ret;

      BufferedReader br = new BufferedReader(
         new InputStreamReader(proc.getInputStream()));

      // Only the first output line is returned. If the wait is interrupted, "" is returned and the
      // thread's interrupt flag is restored.
      ret = br.readLine();

      try {
         proc.waitFor();
      } catch (InterruptedException ex) {
         Thread.currentThread().interrupt();
         ret = "";
      }

      return ret;
   }

   public boolean initDeploymentLibrary(String libpath) throws IOException
   {
      // Clearing the flag forces the helper to be located and queried again.
      initialized = false;
      return initialize();
   }

   public String getDeploymentID() throws IOException 
   {
      // The result of initialize is ignored, so after a failure the getters return whatever was
      // cached, possibly "".
      initialize();
      return deploy_id;
   }

   public String getDeploymentName() throws IOException
   {
      initialize();
      return deploy_name;
   }

   public String getDeploymentDescription() throws IOException
   {
      initialize();
      return deploy_desc;
   }

   public String getDeploymentUrl() throws IOException
   {
      initialize();
      return deploy_url;
   }

   public String getDeploymentInstallFeature(String param) throws IOException
   {
      initialize();
      return (execCmdReturnsString (get_feature + " " + param));
   }

   public List<String> getDeploymentApps() throws IOException
   {
      initialize();
      return apps;
   }

   public boolean isDeployedStandalone() throws IOException
   {
      initialize();
      // Exactly one app means standalone and more than one means coresident; zero apps is neither.
      return number_of_apps == 1;
   }

   public boolean isDeployedCoresident() throws IOException
   {
      initialize();
      return number_of_apps > 1;
   }

   public String getErrors ()
   {
      String error_string = "";
      BufferedReader br = null;
      String line;

      try {
         br = new BufferedReader(new FileReader(err_file)) ;
         while ((line = br.readLine()) != null) {
            // Lines are joined without separators; an unreadable file yields "".
            error_string = error_string + line;
         }
      } catch (IOException ex) {
      } finally {
         try {
            if (br != null)br.close();
         } catch (IOException ex) {
         }
      }

      return error_string;
   }
}
