/*
 * Queries a cloud HTTPS API for running virtual machines and turns the XML replies into name-to-IP
 * pairs. getVirtualMachines picks a mode from the configured groups, calls getResponse once or
 * twice, and passes each reply to parseXmlResult. getResponse builds a signed GET URL through
 * makeRequest, makeSignature and reformCommand, then reads the body with readContents. Failures
 * along this path are logged and become null or an empty map, so callers get a possibly empty list
 * rather than an exception. All instance state is final and set in the constructor.
 */
package com.renmeno.ktgcloud.jeus.provider;

import com.renmeno.ktgcloud.message.JeusMessage_ktCloudSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jeus.util.logging.JeusLogger;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Client {

    private final String apiKey;
    /**
     * Used only as the HMAC key in makeSignature; unlike apiKey it is never placed in the URL.
     */
    private final String secretKey;
    /**
     * When non-null this selects group mode and takes precedence over autoscaleGroup, both in
     * getVirtualMachines and in makeRequest.
     */
    private final String vmGroup;
    private final String autoscaleGroup;
    private static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.cloud.ktcloud");
    private final static String method = "GET";
    private final static String algorithm = "HmacSHA1";
    private final String serverApiURL;
    private final String autoscalingApiURL;

    public Client(String apiKey, String secretKey, String vmGroup, String autoscaleGroup, String apiUrl) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
        this.vmGroup = vmGroup;
        this.autoscaleGroup = autoscaleGroup;
        serverApiURL = "https://" + apiUrl + "/gserver/v1/client/api?";
        autoscalingApiURL = "https://" + apiUrl + "/gautoscaling/v1/client/api?";
    }

    /**
     * With neither group set, no request is made and the list is empty. Group mode returns every
     * entry of one server listing; the autoscaling branch makes two requests and matches their
     * results by name.
     */
    public List<VirtualMachine> getVirtualMachines() {
        Map<String, String> vmMap = new ConcurrentHashMap<String, String>();
        List<VirtualMachine> result = new ArrayList<VirtualMachine>();

        if (vmGroup != null) {
            vmMap = parseXmlResult(getResponse("server"), "server");
            for (Map.Entry<String, String> entry : vmMap.entrySet()) {
                result.add(new VirtualMachine(entry.getKey(), entry.getValue()));
            }
        } else if (autoscaleGroup != null) {
            Map<String, String> instanceIdMap = parseXmlResult(getResponse("autoscaling"), "autoscaling");
            vmMap = parseXmlResult(getResponse("server"), "server");

            // keep only running VMs whose name contains an instance id of the autoscaling group
            for (String autoscalingVmKey : instanceIdMap.keySet()) {
                // Matching is by substring, so instance id "i1" matches VM name "web-i1". The
                // break adds at most one VM per instance id, the first hit in the map's iteration
                // order.
                for (String totalVmKey : vmMap.keySet()) {
                    if (totalVmKey.contains(autoscalingVmKey)) {
                        result.add(new VirtualMachine(totalVmKey, vmMap.get(totalVmKey)));
                        if (logger.isLoggable(JeusMessage_ktCloudSupport._007_LEVEL)) {
                            logger.log(JeusMessage_ktCloudSupport._007_LEVEL, JeusMessage_ktCloudSupport._007,
                                    totalVmKey, vmMap.get(totalVmKey));
                        }
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the raw response body, or null after logging if signing, connecting or reading
     * throws; parseXmlResult turns that null into an empty map.
     */
    protected String getResponse(String service) {
        try {
            String request = makeRequest(service);
            if (logger.isLoggable(JeusMessage_ktCloudSupport._005_LEVEL)) {
                logger.log(JeusMessage_ktCloudSupport._005_LEVEL, JeusMessage_ktCloudSupport._005, request);
            }
            URL url = new URL(request);

            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            return readContents((InputStream) con.getContent());
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_ktCloudSupport._004_LEVEL)) {
                logger.log(JeusMessage_ktCloudSupport._004_LEVEL, JeusMessage_ktCloudSupport._004, e);
            }
        }
        return null;
    }

    /**
     * The service name picks both the command and the base URL: "server" lists running VMs,
     * filtered by groupid only in group mode, and "autoscaling" lists the group's instances.
     */
    private String makeRequest(String service) throws Exception {
        String command = "command=";
        String apiURL = null;

        switch (service) {
            case "server":
                if (vmGroup != null) {
                    command += "listVirtualMachines&state=Running&groupid=" + vmGroup;
                    apiURL = serverApiURL;
                } else if (autoscaleGroup != null) {
                    command += "listVirtualMachines&state=Running";
                    apiURL = serverApiURL;
                }
                break;
            case "autoscaling":
                command += "listAutoScalingInstances&autoScalingGroupName=" + autoscaleGroup;
                apiURL = autoscalingApiURL;
                break;

        }

        command += "&apiKey=" + apiKey;
        // The signature is computed before its own field is appended, so it covers only the
        // command fields and apiKey; the URL carries the unsorted, un-lowered query.
        command += "&signature=" + makeSignature(command);

        return apiURL + command;
    }

    private String makeSignature(String commandString) throws Exception {
        String reformedCommand = reformCommand(commandString);

        Mac mac = Mac.getInstance(algorithm);
        SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), algorithm);

        mac.init(keySpec);
        mac.update(reformedCommand.getBytes());

        byte[] signatureBytes = mac.doFinal();

        // Base64 text can contain '+', '/' and '=', so it is URL-encoded again before going into
        // the query.
        return URLEncoder.encode(Base64.encodeBase64String(signatureBytes), "UTF-8");
    }

    // Builds the sorted, URL-encoded, lower-cased query string that gets signed.
    private String reformCommand(String commandString) throws UnsupportedEncodingException {
        String resultString = "";
        String[] requestFields = commandString.split("&");

        // Sorts whole name=value strings case-sensitively, so command=x&apiKey=K&state=Running
        // becomes apiKey=K, command=x, state=Running; lower-casing happens only after the join.
        Arrays.sort(requestFields);

        for (String field : requestFields) {
            String[] nameValue = field.split("=");
            // Values are URL-encoded before lower-casing, so an escape such as %2F appears as %2f
            // in the signed text.
            nameValue[1] = URLEncoder.encode(nameValue[1], "UTF-8");
            resultString += "&" + nameValue[0] + "=" + nameValue[1];
        }
        // substring(1) drops the '&' added before the first field.
        return resultString.substring(1).toLowerCase();
    }

    /**
     * Reads one byte at a time and maps each byte to the char of the same value, with no charset
     * decoding. An IOException ends the loop and the text read so far is returned.
     */
    public String readContents(InputStream input) {
        StringBuilder sb = new StringBuilder();

        try {
            int ch;
            while ((ch = input.read()) != -1) {
                sb.append((char) ch);
            }
        } catch (IOException e) {
        }
        return sb.toString();
    }

    /**
     * Maps keyTag text to valueTag text for each list element: VM name to IP address for "server",
     * instance id to lifecycle state for "autoscaling".
     */
    protected Map parseXmlResult(String input, String service) {
        Map<String, String> result = new ConcurrentHashMap<String, String>();
        if (input == null) {
            return Collections.emptyMap();
        }

        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // External entities, XInclude and entity expansion are turned off, so only the reply
            // string itself is parsed.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setXIncludeAware(false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            InputSource source = new InputSource(new StringReader(input));
            Document document = documentBuilder.parse(source);
            String listTag = null;
            String keyTag = null;
            String valueTag = null;

            switch (service) {
                case "server":
                    listTag = "virtualmachine";
                    keyTag = "name";
                    valueTag = "ipaddress";
                    break;
                case "autoscaling":
                    listTag = "autoscalinginstance";
                    keyTag = "instanceid";
                    valueTag = "lifecyclestate";
                    break;
            }

            NodeList nodeList = document.getElementsByTagName(listTag);

            for (int i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                // getElementsByTagName searches all descendants and item(0) takes the first match.
                // If an element lacks the tag, the exception ends the loop and the entries
                // gathered so far are still returned after logging.
                String key = element.getElementsByTagName(keyTag).item(0).getTextContent();
                String value = element.getElementsByTagName(valueTag).item(0).getTextContent();

                // ConcurrentHashMap rejects null keys and values, so this check keeps put from
                // throwing; a repeated key overwrites the earlier value.
                if (key != null && value != null) {
                    result.put(key, value);
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_ktCloudSupport._006_LEVEL)) {
                logger.log(JeusMessage_ktCloudSupport._006_LEVEL, JeusMessage_ktCloudSupport._006, e);
            }
        }
        return result;
    }
}
