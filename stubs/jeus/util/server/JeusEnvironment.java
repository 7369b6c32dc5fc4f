// Stand-in for JEUS: the server's environment; cloud mode is on when the system property jeus.cloud.mode is true.
package jeus.util.server;

public class JeusEnvironment {
    public static JeusEnvironment currentServerContext() {
        return new JeusEnvironment();
    }

    public boolean isCloudMode() {
        return Boolean.getBoolean("jeus.cloud.mode");
    }
}
