/*
 * Checks that Deployment reads its settings and install features from the file named by the
 * CISCO_PLATFORMCONF_PATH system property, and that the number of listed products decides
 * standalone against coresident.
 */
package com.cisco.platform.install.ideployment;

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

public class DeploymentTest
{
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Each call writes a new temporary file, so several loads in one test never overwrite each
    * other.
    */
   private Deployment load(String products) throws IOException
   {
      File conf = tmp.newFile();
      Files.write(conf.toPath(), ("deployment_id=DEP-7\ndeployment_name=Test Deploy\n"
         + "deployment_desc=Invented test\ndeployment_url=https://host.example.test/app\n"
         + "deployment_feature_backup=enabled\nproduct_list=" + products + "\n").getBytes());
      // The property must be set before initDeploymentLibrary, which is called with null and so
      // takes its file from the property.
      System.setProperty("CISCO_PLATFORMCONF_PATH", conf.getPath());
      Deployment deployment = new Deployment();
      assertTrue(deployment.initDeploymentLibrary(null));
      return deployment;
   }

   /**
    * System properties are JVM-wide, so clearing after each test keeps one test's file from
    * leaking into the next.
    */
   @After
   public void clearState()
   {
      System.clearProperty("CISCO_PLATFORMCONF_PATH");
   }

   @Test
   public void oneAppIsStandalone() throws IOException
   {
      Deployment deployment = load("Ledger");
      assertEquals("DEP-7", deployment.getDeploymentID());
      assertEquals("Test Deploy", deployment.getDeploymentName());
      assertEquals("Invented test", deployment.getDeploymentDescription());
      assertEquals("https://host.example.test/app", deployment.getDeploymentUrl());
      assertEquals(Arrays.asList("Ledger"), deployment.getDeploymentApps());
      assertTrue(deployment.isDeployedStandalone());
      assertFalse(deployment.isDeployedCoresident());
      assertEquals("enabled", deployment.getDeploymentInstallFeature("backup"));
   }

   @Test
   public void severalAppsAreCoresident() throws IOException
   {
      // product_list is split on spaces in order, so "Ledger Beacon" gives two apps, and two apps
      // count as coresident.
      Deployment deployment = load("Ledger Beacon");
      assertEquals(Arrays.asList("Ledger", "Beacon"), deployment.getDeploymentApps());
      assertFalse(deployment.isDeployedStandalone());
      assertTrue(deployment.isDeployedCoresident());
   }

   @Test
   public void unknownFeatureLeavesItsError() throws IOException
   {
      Deployment deployment = load("Ledger");
      assertNull(deployment.getDeploymentInstallFeature("nosuch"));
      // The failed lookup leaves a message naming the feature in getErrors.
      assertTrue(deployment.getErrors().contains("unknown install feature 'nosuch'"));
   }
}
