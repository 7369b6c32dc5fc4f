/*
 * Gives the application server a map from server names to host addresses found through the cloud
 * API. The constructor reads credentials, group and API host from environment variables and builds
 * one Client; start fills serverList once, only in cloud mode, and the getters read that map.
 * Missing settings are only logged, not rejected.
 */
package com.renmeno.ktgcloud.jeus.provider;

import com.renmeno.jeus.spi.cloud.CloudServiceProvider;
import com.renmeno.ktgcloud.message.JeusMessage_ktCloudSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_CloudSupport;
import jeus.util.server.JeusEnvironment;

public class KtCloudProvider implements CloudServiceProvider {

    private Client client;
    /**
     * volatile makes a flag written by stop on one thread visible to start on another; it keeps
     * start from fetching twice.
     */
    private volatile boolean isStarted;
    /**
     * Keyed by VM name, filled by retrieveServerList and handed to callers as this same mutable
     * map.
     */
    private Map<String, HostInfo> serverList;
    private static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.cloud.ktcloud");

    public KtCloudProvider() {
        init();
    }

    private void init() {
        serverList = new HashMap<>();
        String ktApiKey = System.getenv("KT_API_KEY");
        String ktSecretKey = System.getenv("KT_SECRET_KEY");
        String ktVmGroup = System.getenv("KT_VM_GROUP");
        String ktAsGroup = System.getenv("KT_AS_GROUP");
        String ktApiUrl = System.getenv("KT_API_URL");

        if (ktApiKey == null || ktSecretKey == null) {
            if (logger.isLoggable(JeusMessage_ktCloudSupport._001_LEVEL)) {
                logger.log(JeusMessage_ktCloudSupport._001_LEVEL, JeusMessage_ktCloudSupport._001);
            }
        }
        if (ktVmGroup == null && ktAsGroup == null) {
            if (logger.isLoggable(JeusMessage_ktCloudSupport._002_LEVEL)) {
                logger.log(JeusMessage_ktCloudSupport._002_LEVEL, JeusMessage_ktCloudSupport._002);
            }
        }

        // Falls back to a fixed host when KT_API_URL is unset.
        if (ktApiUrl == null) {
            ktApiUrl = "api.ucloudbiz.olleh.com";
        }

        client = new Client(ktApiKey, ktSecretKey, ktVmGroup, ktAsGroup, ktApiUrl);
    }

    private List<VirtualMachine> getVirtualMachineList() {
        return client.getVirtualMachines();
    }

    private void retrieveServerList() {
        List<VirtualMachine> vmList = getVirtualMachineList();

        // An empty result is only logged; the map then keeps whatever it held.
        if (vmList.isEmpty()) {
            if (logger.isLoggable(JeusMessage_ktCloudSupport._003_LEVEL)) {
                logger.log(JeusMessage_ktCloudSupport._003_LEVEL, JeusMessage_ktCloudSupport._003);
            }
        }

        for (VirtualMachine vm : vmList) {
            // put adds or replaces by name and never removes, so after stop and a second start,
            // VMs no longer listed stay in the map.
            serverList.put(vm.getVirtualMachineName(), new HostInfo(vm.getVirtualMachineIP()));
        }
    }

    @Override
    public Map<String, HostInfo> getWasServerInfos() {
        return serverList;
    }

    @Override
    public HostInfo getWasServerAddress(String serverName) {
        // Returns null for a name that was not fetched, including before start has run.
        return getWasServerInfos().get(serverName);
    }

    @Override
    public Map<String, String> getWasNodeInfos() {
        return null;
    }

    @Override
    public void start() {
        if (isStarted) {
            return;
        }

        // Outside cloud mode the flag stays false and no request is made, so a later start checks
        // the mode again.
        if (JeusEnvironment.currentServerContext().isCloudMode()) {
            isStarted = true;
            retrieveServerList();
        } else {
            isStarted = false;
        }
    }

    @Override
    public void stop() {
        // Only the flag is cleared; serverList keeps its entries.
        isStarted = false;
        if (logger.isLoggable(JeusMessage_CloudSupport._103_LEVEL)) {
            logger.log(JeusMessage_CloudSupport._103_LEVEL, JeusMessage_CloudSupport._103, this);
        }
    }

    @Override
    public void notifyReady() {

    }

}
