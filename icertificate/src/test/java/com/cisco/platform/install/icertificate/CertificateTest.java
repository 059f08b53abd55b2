/*
 * Checks that Certificate takes its master status and attributes from the state file passed to
 * initCertificateLibrary, and that a later call with another file replaces the earlier state on
 * the same object.
 */
package com.cisco.platform.install.icertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a three-line state file where only the master host varies; the node host is always
     * node-a, so passing node-a makes this node the master.
     */
    private String state(String name, String master) throws IOException {
	File conf = tmp.newFile(name);
	Files.write(conf.toPath(), ("certificate_attribute_hostname=node-a.example.test\n"
	    + "certificate_attribute_masterhostname=" + master + "\n"
	    + "cert org unit=Example Widgets\n").getBytes());
	return conf.getPath();
    }

    @Test
    public void masterStateFollowsTheConfiguration() throws IOException {
	Certificate cert = new Certificate();
	cert.testSetImplCmd("../icertificate_impl");
	cert.initCertificateLibrary(state("master.conf", "node-a.example.test"));
	assertTrue(cert.isNodeMaster());
	assertEquals("node-a.example.test", cert.getCertificateAttribute(Certificate.certificate_attribute_hostname));
	cert.initCertificateLibrary(state("other.conf", "node-b.example.test"));
	assertFalse(cert.isNodeMaster());
    }

    @Test
    public void attributeNameReachesTheScriptAsOneArgument() throws IOException {
	Certificate cert = new Certificate();
	cert.testSetImplCmd("../icertificate_impl");
	cert.initCertificateLibrary(state("spaces.conf", "node-a.example.test"));
	// The key contains spaces and the whole value comes back, so the name is not split into
	// separate words.
	assertEquals("Example Widgets", cert.getCertificateAttribute("cert org unit"));
	assertNull(cert.getCertificateAttribute(Certificate.certificate_attribute_x509certcountry));
    }
}
