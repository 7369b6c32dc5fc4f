/*
 * Holds the text and java.util.logging level of each numbered log message about KT Cloud, each
 * _NNN string paired with its _NNN_LEVEL.
 */
package com.renmeno.ktgcloud.message;

import java.util.logging.Level;

public class JeusMessage_ktCloudSupport {

    public static final String _001 = "KT_API_KEY or KT_SECRET_KEY is not set.";
    public static final Level _001_LEVEL = Level.WARNING;
    public static final String _002 = "Neither KT_VM_GROUP nor KT_AS_GROUP is set.";
    public static final Level _002_LEVEL = Level.WARNING;
    public static final String _003 = "No running virtual machine was found on KT Cloud.";
    public static final Level _003_LEVEL = Level.WARNING;
    public static final String _004 = "The request to the KT Cloud API failed.";
    public static final Level _004_LEVEL = Level.WARNING;
    /**
     * {0} is filled by MessageFormat from the first log parameter; at FINE this line stays hidden
     * under the default INFO threshold.
     */
    public static final String _005 = "Sending the request {0} to the KT Cloud API.";
    public static final Level _005_LEVEL = Level.FINE;
    public static final String _006 = "The answer of the KT Cloud API could not be read.";
    public static final Level _006_LEVEL = Level.WARNING;
    /**
     * Takes two parameters, {0} and {1}, as passed by JeusLogger's two-argument log method.
     */
    public static final String _007 = "Found the virtual machine {0} ({1}) of the autoscaling group.";
    public static final Level _007_LEVEL = Level.INFO;
}
