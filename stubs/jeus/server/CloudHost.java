// Stand-in for JEUS: does the host's part, creating the plug-in, starting it, asking for its servers and stopping it.
// Usage: CloudHost [server name ...]; the plug-in reads its KT_* settings from the environment.
package jeus.server;

import com.renmeno.jeus.spi.cloud.CloudServiceProvider;
import com.renmeno.ktgcloud.jeus.provider.KtCloudProvider;

import java.util.Map;

import jeus.util.HostInfo;

public class CloudHost {

    public static void main(String[] args) {
        CloudServiceProvider provider = new KtCloudProvider();
        provider.start();
        for (Map.Entry<String, HostInfo> entry : provider.getWasServerInfos().entrySet()) {
            System.out.println(entry.getKey() + " " + entry.getValue().getAddress());
        }
        for (String name : args) {
            HostInfo address = provider.getWasServerAddress(name);
            System.out.println(name + " -> " + (address == null ? "unknown" : address.getAddress()));
        }
        provider.stop();
    }
}
