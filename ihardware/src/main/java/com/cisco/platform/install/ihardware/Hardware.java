/*
 * Wraps an external hardware script, run as a child process, so callers can ask about disks,
 * platform checks, hardware attributes, storage and optical devices, and can mount or unmount
 * devices. Every public query first calls initialize. That step builds the child environment from
 * the caller-set values plus the current environment, picks the first script found among fixed
 * locations, and caches the disk count, four yes/no checks and ten attribute strings. Yes/no
 * answers come from the script's exit status, where 0 means true; text answers are the first line
 * it prints. initHardwareLibrary replaces the exported values and forces a fresh initialize.
 */
package com.cisco.platform.install.ihardware;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Hardware
{
    // Names of the variables added to the environment of ihardware_impl
    //
    String INFO_CMD = "ihw_info_cmd";
    String VAL_CMD = "ihw_val_cmd";
    String HW_TABLE = "ihw_table";
    String HW_PROF = "ihw_profile";
    String HW_PARTS = "ihw_partitions";

    /**
     * Candidate script locations, tried in this order by initialize_impl_cmd; the first one that
     * exists as a regular file becomes impl_cmd.
     */
    String[] impl_cmds  = 
       {"/usr/local/bin/base_scripts/ihardware_impl",
	"/partB/usr/local/bin/base_scripts/ihardware_impl",
	"/cisco/bin/ihardware_impl", "../ihardware_impl"};

    // the arguments to be directly passed to ihardware_impl script
    // Please don't change
    //
    String get_num_disks = "getNumberOfDisks";
    String get_disk_size = "getDiskSize";
    String get_disk_block_size = "getDiskBlockSize";
    String get_disk_name = "getDiskName";
    String is_hardware_valid = "isHardwareValid";
    String is_platform_vmware = "isPlatformVMware";
    String are_disks_aligned = "areDisksAligned";
    String is_server_headless = "isServerHeadless";
    String get_write_cache_status = "getWriteCacheStatus";
    String get_attribute = "getHardwareAttribute";
    String get_opticaldevice_list = "getOpticalDeviceList";
    String get_external_usb_key = "getExternalUSBKey";
    String get_storagedevice_list = "getStorageDeviceList";
    String get_storagedevice_attribute = "getStorageDeviceAttribute";
    String mount_device = "mountDevice";
    String unmount_device = "unMountDevice";
    String mount_dvd = "mountDVD";
    String unmount_dvd = "unMountDVD";
    String set_health_alert = "setHealthAlert";
    String diagnose_server_module = "diagnoseServerModule";  
    
    //WriteCache Status Values
    public static final String WRITE_CACHE_ENABLED = "enabled";
    public static final String WRITE_CACHE_DISABLED = "disabled";
    public static final String WRITE_CACHE_UNSUPPORTED = "unsupported";
    public static final String WRITE_CACHE_STATUSUNKNOWN = "unknown";
    
    //Hardware Attributes
    public static final String hardware_attribute_vendor = "Vendor";							
    public static final String hardware_attribute_hwmodel = "HWModel";							
    public static final String hardware_attribute_cpucount = "CPUCount";						
    public static final String hardware_attribute_cpuspeed = "CPUSpeed";						
    public static final String hardware_attribute_memsize = "MEMSize";		
    public static final String hardware_attribute_biosver = "BIOSVer";
    public static final String hardware_attribute_objectid = "ObjectId";	
    public static final String hardware_attribute_osversion = "OSVersion";
    public static final String hardware_attribute_cputype = "CPUType";
    public static final String hardware_attribute_serialnumber = "SerialNumber";
    public static final String hardware_attribute_StorageDeviceName = "deviceName";
    public static final String hardware_attribute_StorageDeviceClass = "deviceClass";
    public static final String hardware_attribute_StorageDeviceVendor = "deviceVendor";
    public static final String hardware_attribute_StorageDeviceMaxSize = "deviceMaxSize";
    public static final String hardware_attribute_StorageDeviceAvailableSpace = "deviceAvailableSpace";
    public static final String hardware_attribute_StorageDeviceMntPoints = "deviceMntPoints";
    public static final String hardware_attribute_StorageDeviceWritable = "deviceWritable";
    public static final String hardware_attribute_DVDMntPoints = "dvdMntPoints";

    /**
     * USB_DISK is the device class that getUSBStorageDeviceList keeps.
     */
    public static final String USB_DISK = "USBDisk";
    public static final String USB_DVDDRIVE = "USBDVDDrive";
    public static final String TAPE_DRIVE = "TapeDrive";
    public static final String DVD_DRIVE = "DVDDrive";
    public static final String DEFAULT_DVD_DEVICE =  "/dev/cdrom";

    // the following variables are initialized in initialize()
    //
    boolean initialized = false;
    int num_of_disks = 0;
    int hw_valid = 1;
    int platform_vmware = 1;
    int aligned_status = 1;
    int server_headless = 1;

    /**
     * Empty until initialize fills them; getHardwareAttribute treats an empty value as not cached
     * and asks the script again.
     */
    String cachedVendor = "";
    String cachedHWModel = "";
    String cachedCPUCount = "";
    String cachedCPUSpeed = "";
    String cachedMEMSize = "";
    String cachedBIOSVer = "";
    String cachedObjectId = "";
    String cachedOSVersion = "";
    String cachedCPUType = "";
    String cachedSerialNumber = "";

    /**
     * Values exported to the script under the variable names above; initHardwareLibrary sets them,
     * storing null as an empty string.
     */
    String ihw_info_cmd = "";
    String ihw_val_cmd = "";
    String ihw_table = "";
    String ihw_profile = "";
    String ihw_partitions = "";

    /**
     * impl_cmd stays empty if no candidate path exists; env is the complete environment handed to
     * every child process.
     */
    String impl_cmd = "";
    String[]   env  = null;

    /**
     * Runs /bin/env and keeps its output lines so the child also gets the current environment,
     * because passing an env array to Runtime.exec replaces the child's environment rather than
     * adding to it. With five exported variables and, say, 30 inherited lines, env holds 35
     * entries.
     */
    public void initialize_env() throws IOException
    {
	String[] build_env_array = null;
	String[] proc_env_array = {
	    INFO_CMD  +  "="  + ihw_info_cmd,
	    VAL_CMD   +  "="  + ihw_val_cmd,
	    HW_TABLE  +  "="  + ihw_table,
	    HW_PROF   +  "="  + ihw_profile,
	    HW_PARTS  +  "="  + ihw_partitions};
	
        Process p = Runtime.getRuntime().exec("/bin/env");
        InputStream is = p.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);

        String cmd_output="";
        String line;
        while ((line = br.readLine()) != null) {
	    cmd_output = cmd_output +  line + "\n";
        }
        // An interrupt is passed on to the thread. The output read so far is still used.
        try {p.waitFor();} catch (InterruptedException e) {Thread.currentThread().interrupt();}

	if (cmd_output != null) {
	    build_env_array = cmd_output.split("\n");
	}
	// our variables first, followed by the current environment
	if (build_env_array != null) {
	    this.env = new String[build_env_array.length + proc_env_array.length];
	    System.arraycopy(proc_env_array, 0, this.env, 0, proc_env_array.length);
	    System.arraycopy(build_env_array, 0, this.env, proc_env_array.length, build_env_array.length);
	} else {
	    this.env = proc_env_array;
	}
    }

    /**
     * Runs again on every initialize; if no candidate is a regular file, impl_cmd keeps its
     * previous value, which is empty on first use.
     */
    public void initialize_impl_cmd() throws IOException
    {
	for(int i = 0; i < impl_cmds.length; i++) {
	    File f = new File(impl_cmds[i]);
	    if((f != null) && f.isFile()) {
		impl_cmd = impl_cmds[i];
		break;
	    }
	}
    }	


    /**
     * Guarded by initialized so later calls cost nothing. Because the flag is set last, an
     * IOException from any step leaves it false, and the next public call redoes every step,
     * including rebuilding env.
     */
    public void initialize() throws IOException
    {
        if (initialized) return;

	initialize_env();
	initialize_impl_cmd();
		
        num_of_disks = callCmdReturnInt(get_num_disks);
	// Exit statuses are never negative, so a negative count only comes from the -1 of an
	// interrupted wait; clamping it to 0 makes every disk-number check reject its input.
	if (num_of_disks <0){
		num_of_disks =0;
	}
        hw_valid = callCmdReturnInt(is_hardware_valid);
        platform_vmware = callCmdReturnInt(is_platform_vmware);
        aligned_status = callCmdReturnInt(are_disks_aligned);
        server_headless = callCmdReturnInt(is_server_headless);

	// Each attribute costs one script run; these ten results are what getHardwareAttribute can
	// return without running the script again.
	cachedVendor = callCmdReturnString(get_attribute+" "+hardware_attribute_vendor);
	cachedHWModel = callCmdReturnString(get_attribute+" "+hardware_attribute_hwmodel);
	cachedCPUCount = callCmdReturnString(get_attribute+" "+hardware_attribute_cpucount);
	cachedCPUSpeed = callCmdReturnString(get_attribute+" "+hardware_attribute_cpuspeed);
	cachedMEMSize = callCmdReturnString(get_attribute+" "+hardware_attribute_memsize);
	cachedBIOSVer = callCmdReturnString(get_attribute+" "+hardware_attribute_biosver);
	cachedObjectId = callCmdReturnString(get_attribute+" "+hardware_attribute_objectid);
	cachedOSVersion = callCmdReturnString(get_attribute+" "+hardware_attribute_osversion);
	cachedCPUType = callCmdReturnString(get_attribute+" "+hardware_attribute_cputype);
	cachedSerialNumber = callCmdReturnString(get_attribute+" "+hardware_attribute_serialnumber);

        initialized = true;
    }

    /**
     * Any IOException from the first initialize is dropped, leaving initialized false so the first
     * query retries and throws if it fails again.
     */
    public Hardware()
    {
	try {
	    initialize();
	} catch (java.io.IOException e) {}
    }

    /**
     * Runtime.exec(String, String[]) splits the command line on whitespace, so cmd may carry its
     * arguments, such as "getDiskSize 2", but no argument can contain a space.
     */
    public int callCmdReturnInt(String cmd) throws IOException
    {
	String actualCmd = impl_cmd + " " + cmd;

        Process p = Runtime.getRuntime().exec(actualCmd, this.env);
        return exitValueOf(p);
    }


    /**
     * Uses the same splitting as callCmdReturnInt; the result is the first output line, or null
     * when the script prints nothing.
     */
    public String callCmdReturnString(String cmd) throws IOException
    {
	String actualCmd = impl_cmd + " " + cmd;

        Process p = Runtime.getRuntime().exec(actualCmd, this.env);
        return firstLineOf(p);
    }

    /**
     * Puts impl_cmd in front of args without splitting: for ("mountDevice", "sdb1", "/mnt/x") the
     * array is impl_cmd followed by those three, each reaching the script whole.
     */
    private String[] implCommand(String... args)
    {
        String[] command = new String[args.length + 1];
        command[0] = impl_cmd;
        System.arraycopy(args, 0, command, 1, args.length);
        return command;
    }

    /**
     * Unlike callCmdReturnInt, arguments go as separate array elements, so device names and mount
     * points containing spaces stay intact.
     */
    private int callImplReturnInt(String... args) throws IOException
    {
        Process p = Runtime.getRuntime().exec(implCommand(args), this.env);
        return exitValueOf(p);
    }

    private String callImplReturnString(String... args) throws IOException
    {
        Process p = Runtime.getRuntime().exec(implCommand(args), this.env);
        return firstLineOf(p);
    }

    /**
     * Only the exit status matters here; stdout is never read. An interrupt returns -1, which
     * callers read as failure or false.
     */
    private int exitValueOf(Process p)
    {
        try             {p.waitFor();}
        catch (InterruptedException e) {Thread.currentThread().interrupt(); return -1;}
        return p.exitValue();
    }

    /**
     * Reads only the first line before waiting for exit; null means the script closed stdout
     * without printing, while an interrupt returns an empty string instead.
     */
    private String firstLineOf(Process p) throws IOException
    {
        InputStream is = p.getInputStream();
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line = br.readLine();

        try             {p.waitFor();}
        catch (InterruptedException e) {Thread.currentThread().interrupt(); return "";}
        return line;
    }

    /**
     * Null arguments are stored as empty strings, so the script then sees the variable set to an
     * empty value. Clearing initialized and the ten caches forces the following initialize to
     * rebuild env with the new values and query everything again; the method returns true or
     * throws, never false.
     */
    public boolean initHardwareLibrary(String ihw_info_cmd,
				       String ihw_val_cmd,
				       String ihw_table,
				       String ihw_profile,
				       String ihw_partitions) throws IOException
    {
	this.ihw_info_cmd = "";
	this.ihw_val_cmd = "";
	this.ihw_table = "";
	this.ihw_profile = "";
	this.ihw_partitions = "";

	if (ihw_info_cmd != null) {
	    this.ihw_info_cmd = ihw_info_cmd;
	}
	if (ihw_val_cmd != null) {
	    this.ihw_val_cmd = ihw_val_cmd;
	}
	if (ihw_table != null) {
	    this.ihw_table = ihw_table;
	}
	if (ihw_profile != null) {
	    this.ihw_profile = ihw_profile;
	}
	if (ihw_partitions != null) {
	    this.ihw_partitions = ihw_partitions;
	}

        initialized = false;

	// Cleared here as well because initialize may throw partway; caches it never reached stay
	// empty, and getHardwareAttribute then falls through to the script for them.
	cachedVendor = "";
	cachedHWModel = "";
	cachedCPUCount = "";
	cachedCPUSpeed = "";
	cachedMEMSize = "";
	cachedBIOSVer = "";
	cachedObjectId = "";
	cachedOSVersion = "";
	cachedCPUType = "";
	cachedSerialNumber = "";
	
	initialize();
	return true;
    }

    /**
     * Returns 0 if the script reported no disks or the count query was interrupted.
     */
    public int getNumberOfDisks() throws IOException
    {
	initialize();
        return num_of_disks;
    }

    /**
     * Disk numbers are 1-based: with num_of_disks at 2, arguments 0 and 3 return 0 without running
     * the script, while 2 runs "getDiskSize 2". Output that is not an int, or no output at all,
     * makes Integer.parseInt throw NumberFormatException.
     */
    public int getDiskSize(int diskNumber) throws IOException
    {
	initialize();
        if (diskNumber < 1 || diskNumber > num_of_disks) return 0;
	String cmd = get_disk_size + " " + diskNumber;
	String cmdResultString = callCmdReturnString(cmd);
        return Integer.parseInt(cmdResultString);
    }

    /**
     * Same range rule as getDiskSize, but the output is parsed as a long.
     */
    public long getDiskBlockSize(int diskNumber) throws IOException
    {
	initialize();
        if (diskNumber < 1 || diskNumber > num_of_disks) return 0;
	String cmd = get_disk_block_size + " " + diskNumber;
	String cmdResultString = callCmdReturnString(cmd);
        return Long.parseLong(cmdResultString);
    }

    /**
     * Out-of-range numbers give an empty string; in range, a script that prints nothing gives
     * null.
     */
    public String getDiskName(int diskNumber) throws IOException
    {
	initialize();
        if (diskNumber < 1 || diskNumber > num_of_disks)
	    return "";
	String cmd = get_disk_name + " " + diskNumber;
        return callCmdReturnString(cmd);
    }

    /**
     * Reads the cached exit status of the isHardwareValid query, where 0 means true; the next
     * three checks map their statuses the same way.
     */
    public boolean isHardwareValid() throws IOException
    {
	initialize();
        return (hw_valid == 0);
    }

    public boolean isPlatformVmware() throws IOException
    {
	initialize();
        return (platform_vmware == 0);
    }

    public boolean areDisksAligned() throws IOException
    {
	initialize();
        return (aligned_status == 0);
    }

    public boolean isServerHeadless() throws IOException
    {
	initialize();
        return (server_headless == 0);
    }
    
    /**
     * Runs the script on every call rather than caching. A null first line also maps to unknown,
     * since equals(null) is false.
     */
    public String getWriteCacheStatus () throws IOException
    {
    	initialize();
    	String result =  callCmdReturnString(get_write_cache_status);
    	if (!WRITE_CACHE_ENABLED.equals(result ) && !WRITE_CACHE_DISABLED.equals(result ) && !WRITE_CACHE_UNSUPPORTED.equals(result ))
    		result = WRITE_CACHE_STATUSUNKNOWN ;
    	return result;
    }

    /**
     * attribute must not be null, since each test calls attribute.equals. A cached field is
     * returned only when it differs from the empty string, so a null left by a script that printed
     * nothing also counts as cached and is returned.
     */
    public String getHardwareAttribute(String attribute) throws IOException
    {
	initialize();
	
	if (attribute.equals(Hardware.hardware_attribute_vendor) && 
	   !"".equals(cachedVendor)) return cachedVendor;
	else if (attribute.equals(Hardware.hardware_attribute_hwmodel) && 
	   !"".equals(cachedHWModel)) return cachedHWModel;
	else if (attribute.equals(Hardware.hardware_attribute_cpucount) && 
	   !"".equals(cachedCPUCount)) return cachedCPUCount;
	else if (attribute.equals(Hardware.hardware_attribute_cpuspeed) && 
	   !"".equals(cachedCPUSpeed)) return cachedCPUSpeed;
	else if (attribute.equals(Hardware.hardware_attribute_memsize) && 
	   !"".equals(cachedMEMSize)) return cachedMEMSize;
	else if (attribute.equals(Hardware.hardware_attribute_biosver) && 
	   !"".equals(cachedBIOSVer)) return cachedBIOSVer;
	else if (attribute.equals(Hardware.hardware_attribute_objectid) && 
	   !"".equals(cachedObjectId)) return cachedObjectId;
	else if (attribute.equals(Hardware.hardware_attribute_osversion) && 
	   !"".equals(cachedOSVersion)) return cachedOSVersion;
	else if (attribute.equals(Hardware.hardware_attribute_cputype) && 
	   !"".equals(cachedCPUType)) return cachedCPUType;
	else if (attribute.equals(Hardware.hardware_attribute_serialnumber) && 
	   !"".equals(cachedSerialNumber)) return cachedSerialNumber;

        // Names outside the ten cached ones, and cached ones still empty, run the script each
        // time, with the attribute passed as its own argument.
        return callImplReturnString(get_attribute, attribute);
    }

    public String getExternalUSBKey() throws IOException
    {
	initialize();
	return callCmdReturnString(get_external_usb_key);
    }

    /**
     * These list queries are not cached; each call runs the script again.
     */
    public String getOpticalDeviceList() throws IOException
    {
	initialize();
        return callCmdReturnString(get_opticaldevice_list);
    }

    public String getStorageDeviceList() throws IOException
    {
        initialize();
        return callCmdReturnString(get_storagedevice_list);
    }

    /**
     * Runs the script once for the colon-separated list and once more per device: for "sda:sdb"
     * that is three runs, keeping each name whose deviceClass equals USB_DISK. A null or empty
     * list gives an empty result, never null.
     */
    public ArrayList<String> getUSBStorageDeviceList() throws IOException
    {
    	initialize();
    	ArrayList<String> usbStorageDeviceList = new ArrayList<String>();
    	String storageDeviceList = getStorageDeviceList();
    	if(storageDeviceList != null && !storageDeviceList.equals("")){
    		String[] storageDevices = storageDeviceList.split(":");
    		for(int i=0 ; i< storageDevices.length; i++){
    			String storageDevice = storageDevices[i];
    			String deviceClass = getStorageDeviceAttribute(storageDevice,Hardware.hardware_attribute_StorageDeviceClass);
    			if(Hardware.USB_DISK.equals(deviceClass))
    				usbStorageDeviceList.add(storageDevice);
    		}
    	}
    	return usbStorageDeviceList;
    }

    public String getStorageDeviceAttribute(String storageDevice,String deviceAttribute) throws IOException
    {
        initialize();
        return callImplReturnString(get_storagedevice_attribute, storageDevice, deviceAttribute);
    }

    /**
     * True only when the script exits with 0; a nonzero status or an interrupted wait (-1) gives
     * false.
     */
    public boolean mountDevice(String deviceName, String mountPoint) throws IOException
    {
        initialize();
        return (callImplReturnInt(mount_device, deviceName, mountPoint) == 0);
    }

    /**
     * Uses the same exit-status rule as mountDevice.
     */
    public boolean unMountDevice(String deviceName, String mountPoint) throws IOException
    {
        initialize();
        return (callImplReturnInt(unmount_device, deviceName, mountPoint) == 0);
    }


    /**
     * Mounts a dvd to a mount point.
     * @param dvdDevice  Name of the dvd device.
     * @param dvdMountPoint Mount point.
     * @return A boolean flag indicating whether the method is successful.
     * @throws IOException
     */
   public boolean mountDVD(String dvdDevice, String dvdMountPoint) throws IOException{
       initialize();
       return (callImplReturnInt(mount_dvd, dvdDevice, dvdMountPoint) == 0);
   }

   /**
    * Unmount a mounted dvd device.
    * @param dvdDevice  Name of the dvd device.
    * @param dvdMountPoint Mount point.
    * @return A boolean flag indicating whether the method is successful.
    * @throws IOException
    */
   public boolean unMountDVD(String dvdDevice, String dvdMountPoint) throws IOException{
       initialize();
       return (callImplReturnInt(unmount_dvd, dvdDevice, dvdMountPoint) == 0);
   }

   /**
    * This returns the script's raw exit code rather than a boolean, and an interrupt while waiting
    * gives -1.
    */
   public int setHealthAlert(String health) throws IOException{
       initialize();
       return callImplReturnInt(set_health_alert, health);
         
   }
   
   /**
    * Like setHealthAlert, returns the raw exit status, so the caller has to tell a script status
    * apart from the -1 of an interrupt.
    */
   public int diagnoseServerModule(String serverName) throws IOException{
       initialize();
       return callImplReturnInt(diagnose_server_module, serverName);
   }

    
}
