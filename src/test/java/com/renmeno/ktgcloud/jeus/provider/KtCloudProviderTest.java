/*
 * Tests KtCloudProvider and Client against a local HTTPS server that ktcloud.ApiServer starts from
 * stubs/ktcloud-data.txt once before all tests and stops after them. Provider tests set the
 * jeus.cloud.mode system property first, while Client tests pass the keys, group names and API URL
 * directly.
 */
package com.renmeno.ktgcloud.jeus.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renmeno.jeus.spi.cloud.CloudServiceProvider;
import com.sun.net.httpserver.HttpsServer;

import java.util.Arrays;
import java.util.HashSet;

import ktcloud.ApiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs against the KT Cloud API stand-in and stubs/ktcloud-data.txt; the pom sets the KT_* variables.
public class KtCloudProviderTest {

    private static final String apiKey = System.getenv("KT_API_KEY");
    private static final String secretKey = System.getenv("KT_SECRET_KEY");
    private static final String apiUrl = System.getenv("KT_API_URL");
    private static HttpsServer server;

    @BeforeClass
    public static void startApi() throws Exception {
        server = ApiServer.start(Integer.parseInt(apiUrl.split(":")[1]), "stubs/ktcloud-data.txt");
    }

    @AfterClass
    public static void stopApi() {
        server.stop(0);
    }

    @Test
    public void vmGroupGivesItsRunningVirtualMachines() {
        // System properties outlive a test and JUnit fixes no test order, so each provider test
        // sets the mode itself.
        System.setProperty("jeus.cloud.mode", "true");
        CloudServiceProvider provider = new KtCloudProvider();
        provider.start();
        assertEquals(new HashSet<>(Arrays.asList("web-1", "web-2")), provider.getWasServerInfos().keySet());
        assertEquals("192.0.2.12", provider.getWasServerAddress("web-2").getAddress());
        provider.stop();
    }

    @Test
    public void autoscalingGroupGivesRunningVirtualMachinesNamedAfterItsInstances() {
        Client client = new Client(apiKey, secretKey, null, "web-scale", apiUrl);
        assertEquals(new HashSet<>(Arrays.asList(new VirtualMachine("as-i-7001-web", "192.0.2.31"),
                new VirtualMachine("as-i-7002-web", "192.0.2.32"))), new HashSet<>(client.getVirtualMachines()));
    }

    @Test
    public void refusedRequestOrNoGroupGivesNoVirtualMachine() {
        // A wrong secret key gets a 401 from the server; the test expects that to yield an empty
        // list, not an exception.
        assertTrue(new Client(apiKey, "wrong-secret-key", "group-a", null, apiUrl).getVirtualMachines().isEmpty());
        assertTrue(new Client(apiKey, secretKey, null, null, apiUrl).getVirtualMachines().isEmpty());
    }

    @Test
    public void outOfCloudModeStartLeavesNoServer() {
        System.setProperty("jeus.cloud.mode", "false");
        CloudServiceProvider provider = new KtCloudProvider();
        provider.start();
        assertTrue(provider.getWasServerInfos().isEmpty());
    }
}
