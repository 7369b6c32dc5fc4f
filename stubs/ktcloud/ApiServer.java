// Stand-in for the KT Cloud API: a small HTTPS server on localhost that answers listVirtualMachines and
// listAutoScalingInstances from a data file, for requests signed with the key pair of the file's account.
// Usage: java -Djavax.net.ssl.keyStore=stubs/localhost.p12 -Djavax.net.ssl.keyStorePassword=changeit
//        ktcloud.ApiServer PORT DATA_FILE
package ktcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

public class ApiServer {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args[1]);
    }

    public static HttpsServer start(int port, String dataFile) throws Exception {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                records.add(line.trim().split("\\s+"));
            }
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> answer(exchange, records));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String[]> records) throws IOException {
        Map<String, String> params = new HashMap<>();
        List<String> signedFields = new ArrayList<>();
        for (String field : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] pair = field.split("=", 2);
            params.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
            if (!pair[0].equals("signature")) {
                signedFields.add(field);
            }
        }
        String[] account = records.stream().filter(r -> r[0].equals("account")).findFirst().get();
        if (!account[1].equals(params.get("apiKey")) || !sign(signedFields, account[2]).equals(params.get("signature"))) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }

        String path = exchange.getRequestURI().getPath();
        String command = params.get("command");
        StringBuilder body = new StringBuilder();
        if (path.equals("/gserver/v1/client/api") && "listVirtualMachines".equals(command)) {
            body.append("<listvirtualmachinesresponse>");
            for (String[] r : records) {
                if (r[0].equals("vm") && r[3].equals(params.get("state"))
                        && (!params.containsKey("groupid") || r[4].equals(params.get("groupid")))) {
                    body.append("<virtualmachine><name>").append(r[1]).append("</name><ipaddress>").append(r[2])
                            .append("</ipaddress></virtualmachine>");
                }
            }
            body.append("</listvirtualmachinesresponse>");
        } else if (path.equals("/gautoscaling/v1/client/api") && "listAutoScalingInstances".equals(command)) {
            body.append("<listautoscalinginstancesresponse>");
            for (String[] r : records) {
                if (r[0].equals("instance") && r[1].equals(params.get("autoScalingGroupName"))) {
                    body.append("<autoscalinginstance><instanceid>").append(r[2]).append("</instanceid><lifecyclestate>")
                            .append(r[3]).append("</lifecyclestate></autoscalinginstance>");
                }
            }
            body.append("</listautoscalinginstancesresponse>");
        } else {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }

        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The rule that requests are signed by: the fields but signature, sorted, each value URL-encoded,
    // joined with '&', lower-cased, signed with HMAC-SHA1 and the secret key, Base64-encoded.
    private static String sign(List<String> fields, String secretKey) throws IOException {
        Collections.sort(fields);
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            String[] pair = field.split("=", 2);
            text.append(text.length() == 0 ? "" : "&").append(pair[0]).append('=')
                    .append(URLEncoder.encode(URLDecoder.decode(pair[1], "UTF-8"), "UTF-8"));
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.toString().toLowerCase().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
