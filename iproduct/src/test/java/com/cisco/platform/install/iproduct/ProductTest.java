/*
 * Checks Product against a platform file named by the CISCO_PLATFORMCONF_PATH system property:
 * product and component lists, deployment modes, per-product attributes, versions, unrestricted
 * flags, error messages and mode changes. Each test calls load first so its assertions see only
 * the file it just wrote, and the property is cleared afterwards because it is JVM-wide.
 */
package com.cisco.platform.install.iproduct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProductTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Product keeps its data in static fields, so each test loads its own state.
     */
    private Product load(String products, String bridge) throws IOException {
	// Per-product keys take the form product_<name>_<attribute>, and only Ledger has any, so
	// Beacon is listed but has no attributes.
	File conf = tmp.newFile();
	Files.write(conf.toPath(), ("deployment_id=DEP-9\ndeployment_name=Test Deploy\n"
	    + "product_list=" + products + "\ncomponent_list=core web\n"
	    + "deployment_modes=normal secure\ndeployment_mode=normal\nbridge_hardware=" + bridge + "\n"
	    + "product_version=4.2.1.1000-1\nactive_unrestricted=yes\ninactive_unrestricted=no\n"
	    + "deployment_enforces_unrestricted=no\n"
	    + "product_Ledger_name=Ledger Server\nproduct_Ledger_shortname=LDG\n"
	    + "product_Ledger_description=Invented ledger\nproduct_Ledger_app_wizard=ledger-setup\n"
	    + "product_Ledger_type=server\nproduct_Ledger_version=4.2.1.1000-1\n").getBytes());
	// initProductLibrary is called with null, so the file must be named through the property
	// before the call.
	System.setProperty("CISCO_PLATFORMCONF_PATH", conf.getPath());
	Product product = new Product();
	assertTrue(product.initProductLibrary(null));
	return product;
    }

    @After
    public void clearState() {
	System.clearProperty("CISCO_PLATFORMCONF_PATH");
    }

    @Test
    public void parsesTheInstalledProducts() throws IOException {
	// Two products make the deployment coresident; bridge_hardware 0 makes isServerBridgeHardware
	// true, while 1 below makes it false.
	Product product = load("Ledger Beacon", "0");
	assertEquals(2, product.numberOfProducts());
	assertEquals(Arrays.asList("Ledger", "Beacon"), product.getProducts());
	assertTrue(product.isProductInstalled("Beacon"));
	assertFalse(product.isProductInstalled("Harbor"));
	assertEquals(Arrays.asList("core", "web"), product.getComponents());
	assertTrue(product.isComponentIncluded("web"));
	assertEquals(Arrays.asList("normal", "secure"), product.getDeploymentModes());
	assertEquals("DEP-9", product.getDeploymentID());
	assertEquals("Test Deploy", product.getDeploymentName());
	assertTrue(product.isDeployedCoresident());
	assertTrue(product.isServerBridgeHardware());

	// Loading again replaces the earlier state, so the count drops to 1 and the deployment becomes
	// standalone.
	product = load("Ledger", "1");
	assertEquals(1, product.numberOfProducts());
	assertTrue(product.isDeployedStandalone());
	assertFalse(product.isServerBridgeHardware());
    }

    @Test
    public void readsAttributesAndVersions() throws IOException {
	Product product = load("Ledger", "1");
	assertEquals("Ledger Server", product.getProductName("Ledger"));
	assertEquals("LDG", product.getProductShortName("Ledger"));
	assertEquals("Invented ledger", product.getProductDescription("Ledger"));
	assertEquals("ledger-setup", product.getProductWizard("Ledger"));
	assertEquals("server", product.getProductAttribute("Ledger", Product.product_attribute_type));
	assertEquals("4.2.1.1000-1", product.getProductVersion());
	assertEquals("4.2.1.1000-1", product.getActiveProductVersion("Ledger"));
	// The file gives no inactive version for Ledger, so the default constant comes back.
	assertEquals(Product.PRODUCT_DEFAULT_VERSION, product.getInactiveProductVersion("Ledger"));
	// active_unrestricted=yes reads as true, and the keys set to no read as false.
	assertTrue(product.isActiveUnrestricted());
	assertFalse(product.isInactiveUnrestricted());
	assertFalse(product.doesDeploymentEnforceUnrestricted());
    }

    @Test
    public void unknownProductOrAttributeLeavesItsError() throws IOException {
	Product product = load("Ledger", "1");
	// An unknown product gives null and a message naming it in getErrors; a known product missing
	// an attribute gives null and a message naming both.
	assertNull(product.iproductGetAttribute("Harbor", Product.product_attribute_name));
	assertTrue(product.getErrors().contains("unknown product 'Harbor'"));
	assertNull(product.getProductAttribute("Ledger", Product.product_attribute_app_url));
	assertTrue(product.getErrors().contains("product 'Ledger' has no attribute 'app_url'"));
    }

    @Test
    public void setsTheDeploymentMode() throws IOException {
	Product product = load("Ledger", "1");
	assertEquals("normal", product.getDeploymentMode());
	assertTrue(product.setDeploymentMode("secure"));
	assertEquals("secure", product.getDeploymentMode());
	// An empty mode and one not listed in deployment_modes are refused and leave the current mode
	// unchanged.
	assertFalse(product.setDeploymentMode(""));
	assertFalse(product.setDeploymentMode("turbo"));
	assertEquals("secure", product.getDeploymentMode());
    }
}
