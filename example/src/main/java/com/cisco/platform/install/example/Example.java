/*
 * Exercises each install library in one pass, building each object, reading its attributes and
 * checks, and printing every result as "label: value" through print. Account and Certificate are
 * pointed at a script path relative to the working directory before use, and the other classes run
 * with their defaults. The hardware steps run in order: disks, the USB storage list, then a mount,
 * a mount-point read and an unmount of the same device. Because of that order, the mount-point
 * read sees the mounted state.
 */
package com.cisco.platform.install.example;

import java.io.IOException;

import com.cisco.platform.install.iaccount.Account;
import com.cisco.platform.install.icertificate.Certificate;
import com.cisco.platform.install.icluster.Cluster;
import com.cisco.platform.install.ideployment.Deployment;
import com.cisco.platform.install.ihardware.Hardware;
import com.cisco.platform.install.ihistory.History;
import com.cisco.platform.install.iproduct.Product;

/**
 * Runs each class's jobs against the stand-in scripts in stubs/ and prints one line a result.
 * Started from stubs/platform/, where the classes find ../X_impl and the sample state.
 */
public class Example
{
	public static void main(String[] args) throws IOException
	{
		Account account = new Account();
		account.testSetImplCmd("../iaccount_impl");
		// A null location makes Account read its attributes from the platform state; AccountTest
		// expects "appuser" for the product user this way.
		account.initAccountLibrary(null);
		print("account platform admin", account.getAccountAttribute(Account.account_attribute_platformadminname));
		print("account product user", account.getAccountAttribute(Account.account_attribute_productusername));

		Certificate certificate = new Certificate();
		certificate.testSetImplCmd("../icertificate_impl");
		print("certificate node is master", certificate.isNodeMaster());
		print("certificate organisation", certificate.getCertificateAttribute(Certificate.certificate_attribute_x509certorg));

		Cluster cluster = new Cluster();
		print("cluster node is master", cluster.isNodeMaster());
		print("cluster node is clustered", cluster.isNodeClustered());
		print("cluster master host", cluster.getClusterAttribute(Cluster.cluster_attribute_masterhostname));

		Deployment deployment = new Deployment();
		print("deployment", deployment.getDeploymentID() + " " + deployment.getDeploymentName());
		print("deployment url", deployment.getDeploymentUrl());
		print("deployment apps", deployment.getDeploymentApps());
		print("deployment is coresident", deployment.isDeployedCoresident());
		print("deployment feature backup", deployment.getDeploymentInstallFeature("backup"));

		Hardware hardware = new Hardware();
		print("hardware", hardware.getHardwareAttribute(Hardware.hardware_attribute_vendor) + " "
			+ hardware.getHardwareAttribute(Hardware.hardware_attribute_hwmodel));
		print("hardware is valid", hardware.isHardwareValid());
		print("hardware disks", hardware.getNumberOfDisks());
		// Disks are numbered from 1, so the loop runs up to getNumberOfDisks inclusive; index 0 or
		// an index past the count gives empty results rather than a disk.
		for (int disk = 1; disk <= hardware.getNumberOfDisks(); disk++)
		{
			print("hardware disk " + disk, hardware.getDiskName(disk) + ", size " + hardware.getDiskSize(disk)
				+ ", block size " + hardware.getDiskBlockSize(disk));
		}
		print("hardware USB storage", hardware.getUSBStorageDeviceList());
		String usbKey = hardware.getExternalUSBKey();
		// The mount goes into the JVM temporary directory, and the same path is later passed to
		// unMountDevice so the unmount matches the mount.
		String mountPoint = System.getProperty("java.io.tmpdir");
		print("hardware mount " + usbKey + " on " + mountPoint, hardware.mountDevice(usbKey, mountPoint));
		print("hardware mount points of " + usbKey,
			hardware.getStorageDeviceAttribute(usbKey, Hardware.hardware_attribute_StorageDeviceMntPoints));
		print("hardware unmount " + usbKey, hardware.unMountDevice(usbKey, mountPoint));

		History history = new History();
		print("history event", history.ihistory_system_restart("example", "run"));

		Product product = new Product();
		print("products", product.getProducts());
		// get(0) throws IndexOutOfBoundsException if no products are listed, which ends the run.
		String first = product.getProducts().get(0);
		print("product " + first + " name", product.getProductName(first));
		print("product " + first + " active version", product.getActiveProductVersion(first));
		print("product " + first + " inactive version", product.getInactiveProductVersion(first));
		print("deployment modes", product.getDeploymentModes());
		print("deployment mode", product.getDeploymentMode());
	}

	/**
	 * String concatenation turns a null value into the text "null", so a missing attribute still
	 * prints a line.
	 */
	private static void print(String label, Object value)
	{
		System.out.println(label + ": " + value);
	}
}
