/*
 * Checks Hardware against an inventory produced by a shell command and a table of accepted models,
 * both written to temporary files by load. It covers disk lookup by 1-based index, the yes/no
 * checks, attribute and device lookups, mount and unmount bookkeeping for storage and optical
 * devices, and the return codes of health alerts and server diagnosis.
 */
package com.cisco.platform.install.ihardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HardwareTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Disk names, sizes and block sizes are space-separated lists read by position, and storage
     * devices are colon-separated. A per-device key is the device path, a dot and the attribute
     * name.
     */
    private static final String INVENTORY =
	"Vendor=Acme Compute\nHWModel=AC-220\nCPUCount=2\nPowerSupplies=2 redundant\n"
	+ "disk_names=/dev/sda /dev/sdb\ndisk_sizes=102400 51200\ndisk_block_sizes=512 4096\n"
	+ "storage_devices=/dev/sdc1:/dev/sdd1\n/dev/sdc1.deviceClass=USBDisk\n/dev/sdd1.deviceClass=TapeDrive\n"
	+ "/dev/sdc1.deviceVendor=Acme Flash\noptical_devices=/dev/sr0\n";

    private Hardware load(String inventory, String table) throws IOException
    {
	File info = tmp.newFile();
	Files.write(info.toPath(), inventory.getBytes());
	File models = tmp.newFile();
	Files.write(models.toPath(), table.getBytes());
	Hardware hw = new Hardware();
	// The first argument is a command whose output is the inventory, here cat of the file; the
	// third is the model table; the rest are null.
	assertTrue(hw.initHardwareLibrary("cat " + info.getPath(), null, models.getPath(), null, null));
	return hw;
    }

    @Test
    public void readsTheDisks() throws IOException
    {
	Hardware hw = load(INVENTORY, "");
	assertEquals(2, hw.getNumberOfDisks());
	// Index 2 picks the second entry of each list: size 51200 and name /dev/sdb.
	assertEquals(51200, hw.getDiskSize(2));
	assertEquals(512L, hw.getDiskBlockSize(1));
	assertEquals("/dev/sdb", hw.getDiskName(2));
	// Index 0, and index 3 past the two disks, give 0, 0L and an empty name instead of failing.
	assertEquals(0, hw.getDiskSize(0));
	assertEquals(0L, hw.getDiskBlockSize(3));
	assertEquals("", hw.getDiskName(3));
    }

    @Test
    public void checksFollowTheInventory() throws IOException
    {
	Hardware hw = load(INVENTORY + "vmware=yes\ndisks_aligned=yes\nheadless=yes\nwrite_cache=disabled\n",
			   "AC-100\nAC-220\n");
	assertTrue(hw.isHardwareValid());
	assertTrue(hw.isPlatformVmware());
	assertTrue(hw.areDisksAligned());
	assertTrue(hw.isServerHeadless());
	assertEquals(Hardware.WRITE_CACHE_DISABLED, hw.getWriteCacheStatus());

	// With AC-220 missing from the table the hardware is invalid, flags absent from the inventory
	// read as false, and an unrecognised write_cache value gives unknown status.
	hw = load(INVENTORY + "vmware=no\nwrite_cache=broken\n", "AC-100\n");
	assertFalse(hw.isHardwareValid());
	assertFalse(hw.isPlatformVmware());
	assertFalse(hw.areDisksAligned());
	assertFalse(hw.isServerHeadless());
	assertEquals(Hardware.WRITE_CACHE_STATUSUNKNOWN, hw.getWriteCacheStatus());
    }

    @Test
    public void readsAttributesAndDevices() throws IOException
    {
	Hardware hw = load(INVENTORY, "");
	assertEquals("AC-220", hw.getHardwareAttribute(Hardware.hardware_attribute_hwmodel));
	assertEquals("2 redundant", hw.getHardwareAttribute("PowerSupplies"));
	assertEquals("Acme Flash", hw.getStorageDeviceAttribute("/dev/sdc1", Hardware.hardware_attribute_StorageDeviceVendor));
	assertEquals("/dev/sdc1:/dev/sdd1", hw.getStorageDeviceList());
	// Only /dev/sdc1 has class USBDisk, so the tape drive is left out.
	assertEquals(Arrays.asList("/dev/sdc1"), hw.getUSBStorageDeviceList());
	assertEquals("/dev/sdc1", hw.getExternalUSBKey());
	assertEquals("/dev/sr0", hw.getOpticalDeviceList());
	assertTrue(load("HWModel=AC-220\n", "").getUSBStorageDeviceList().isEmpty());
	// The USB list keeps only devices whose class is USBDisk, whatever their position in
	// storage_devices.
	assertEquals(Arrays.asList("/dev/sdc1"),
		     load("storage_devices=/dev/sdb1:/dev/sdc1\n/dev/sdc1.deviceClass=USBDisk\n", "").getUSBStorageDeviceList());
    }

    @Test
    public void mountsAndUnmounts() throws IOException
    {
	Hardware hw = load(INVENTORY, "");
	String dir = tmp.newFolder().getPath();
	assertTrue(hw.mountDevice("/dev/sdc1", dir));
	assertEquals(dir, hw.getStorageDeviceAttribute("/dev/sdc1", Hardware.hardware_attribute_StorageDeviceMntPoints));
	assertTrue(hw.unMountDevice("/dev/sdc1", dir));
	// After the unmount the mount-point attribute is empty, and unmounting again fails.
	assertEquals("", hw.getStorageDeviceAttribute("/dev/sdc1", Hardware.hardware_attribute_StorageDeviceMntPoints));
	assertFalse(hw.unMountDevice("/dev/sdc1", dir));
	assertFalse(hw.mountDevice("/dev/sdz9", dir));

	assertTrue(hw.mountDVD("/dev/sr0", dir));
	assertEquals(dir, hw.getStorageDeviceAttribute("/dev/sr0", Hardware.hardware_attribute_DVDMntPoints));
	assertTrue(hw.unMountDVD("/dev/sr0", dir));
	assertFalse(hw.unMountDVD("/dev/sr0", dir));
    }

    @Test
    public void healthAlertAndServerDiagnosis() throws IOException
    {
	Hardware hw = load(INVENTORY, "");
	assertEquals(0, hw.setHealthAlert("disk /dev/sda degraded"));
	assertNotEquals(0, hw.setHealthAlert(""));
	assertEquals(0, hw.diagnoseServerModule("localhost"));
	assertNotEquals(0, hw.diagnoseServerModule("no such host"));
    }
}
