// Stand-in for JEUS: its messages for cloud support.
package jeus.util.message;

import java.util.logging.Level;

public class JeusMessage_CloudSupport {

    public static final String _103 = "The cloud service provider {0} has stopped.";
    public static final Level _103_LEVEL = Level.INFO;
}
