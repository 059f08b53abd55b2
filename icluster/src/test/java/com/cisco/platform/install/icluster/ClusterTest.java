/*
 * Checks that Cluster, initialised with two null arguments and no script path set, reads its
 * master, clustered and master-host values from the default platform state.
 */
package com.cisco.platform.install.icluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class ClusterTest
{
	@Test
	public void readsClusterStateFromPlatformState() throws IOException {
		Cluster cluster = new Cluster();
		assertTrue(cluster.initClusterLibrary(null, null));
		assertTrue(cluster.isNodeMaster());
		assertTrue(cluster.isNodeClustered());
		assertEquals("node-a.example.test", cluster.getClusterAttribute(Cluster.cluster_attribute_masterhostname));
		// An unknown attribute gives null.
		assertNull(cluster.getClusterAttribute("cluster_attribute_missing"));
	}
}
