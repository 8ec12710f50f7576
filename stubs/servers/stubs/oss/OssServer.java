// Stand-in for the Aliyun OSS service: a local HTTP server taking the SDK's multipart upload (initiate, upload part, complete).
package stubs.oss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Path-style requests (/bucket/key), as the SDK sends them to an IP endpoint. Each request must carry the STS
 * security token this server issued and an "OSS accessKeyId:signature" Authorization (V1: HMAC-SHA1 of the
 * request's string to sign with the secret); otherwise 403. An unknown bucket or upload gives 404. Completing an
 * upload stores the listed parts, in order, as the object.
 */
public final class OssServer extends Dispatcher {
    public final String accessKeyId;
    public final String accessKeySecret;
    public final String securityToken;
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Map<String, byte[]>> buckets = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();

    public OssServer(int port, String accessKeyId, String accessKeySecret, String securityToken) throws IOException {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
        server.setDispatcher(this);
        server.start(port);
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public OssServer createBucket(String bucket) {
        buckets.put(bucket, new ConcurrentHashMap<>());
        return this;
    }

    /** The stored object, or null. */
    public byte[] object(String bucket, String key) {
        Map<String, byte[]> objects = buckets.get(bucket);
        return objects == null ? null : objects.get(key);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            String path = url.encodedPath();
            Map<String, String> query = new TreeMap<>();
            for (String name : url.queryParameterNames()) {
                query.put(name, url.queryParameter(name));
            }
            String refusal = refusal(request, path, query);
            if (refusal != null) {
                return error(403, refusal);
            }
            String[] parts = path.substring(1).split("/", 2);
            Map<String, byte[]> objects = buckets.get(parts[0]);
            if (objects == null || parts.length < 2) {
                return error(404, "NoSuchBucket");
            }
            String bucket = parts[0];
            String key = url.pathSegments().subList(1, url.pathSize()).stream().reduce((a, b) -> a + "/" + b).get();
            byte[] body = request.getBody().readByteArray();
            if ("POST".equals(request.getMethod()) && query.containsKey("uploads")) {
                String uploadId = UUID.randomUUID().toString().replace("-", "");
                uploads.put(uploadId, new ConcurrentHashMap<>());
                return xml("<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                        + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            }
            // Upload ids are looked up without their bucket or key, so parts or a completion sent
            // under another key are still accepted here, unlike OSS, which ties each upload to its
            // object.
            Map<Integer, byte[]> upload = uploads.get(String.valueOf(query.get("uploadId")));
            if (upload == null) {
                return error(404, "NoSuchUpload");
            }
            if ("PUT".equals(request.getMethod()) && query.containsKey("partNumber")) {
                // Any part number and any part size are accepted here, whereas OSS only takes part
                // numbers from 1 to 10000 and refuses a non-final part below its minimum size when
                // the upload is completed.
                upload.put(Integer.parseInt(query.get("partNumber")), body);
                return xml("").addHeader("ETag", etag(body));
            }
            if (!"POST".equals(request.getMethod())) {
                return error(405, "MethodNotAllowed");
            }
            ByteArrayOutputStream object = new ByteArrayOutputStream();
            Matcher part = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>")
                    .matcher(new String(body, StandardCharsets.UTF_8));
            while (part.find()) {
                byte[] data = upload.get(Integer.parseInt(part.group(1)));
                if (data == null || !etag(data).replace("\"", "").equals(part.group(2).replace("\"", ""))) {
                    return error(400, "InvalidPart");
                }
                object.write(data);
            }
            uploads.remove(query.get("uploadId"));
            // The stored object's ETag reported below is the MD5 of the whole object; OSS gives a
            // multipart object an ETag that is not its MD5 and ends in a dash and the part count.
            objects.put(key, object.toByteArray());
            System.out.println("oss: stored " + bucket + "/" + key + " (" + object.size() + " bytes, md5 "
                    + etag(object.toByteArray()) + ")");
            return xml("<CompleteMultipartUploadResult><Location>" + endpoint() + path + "</Location><Bucket>" + bucket
                    + "</Bucket><Key>" + key + "</Key><ETag>" + etag(object.toByteArray()) + "</ETag></CompleteMultipartUploadResult>");
        } catch (Exception e) {
            return error(500, "InternalError");
        }
    }

    /** The error code when the request is not signed with this server's credentials, else null. */
    private String refusal(RecordedRequest request, String path, Map<String, String> query) throws Exception {
        if (!securityToken.equals(request.getHeader("x-oss-security-token"))) {
            return "InvalidSecurityToken";
        }
        String authorization = String.valueOf(request.getHeader("Authorization"));
        if (!authorization.startsWith("OSS " + accessKeyId + ":")) {
            return "InvalidAccessKeyId";
        }
        // The Date header is signed but never compared with the clock here; OSS refuses a request
        // whose time is too far from its own.
        StringBuilder toSign = new StringBuilder(request.getMethod()).append('\n');
        for (String header : new String[] {"Content-MD5", "Content-Type", "Date"}) {
            String value = request.getHeader(header);
            toSign.append(value == null ? "" : value).append('\n');
        }
        Map<String, String> ossHeaders = new TreeMap<>();
        for (String name : request.getHeaders().names()) {
            if (name.toLowerCase().startsWith("x-oss-")) {
                ossHeaders.put(name.toLowerCase(), request.getHeader(name).trim());
            }
        }
        ossHeaders.forEach((name, value) -> toSign.append(name).append(':').append(value).append('\n'));
        toSign.append(path);
        char separator = '?';
        for (Map.Entry<String, String> parameter : query.entrySet()) {
            toSign.append(separator).append(parameter.getKey());
            if (parameter.getValue() != null) {
                toSign.append('=').append(parameter.getValue());
            }
            separator = '&';
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        return authorization.equals("OSS " + accessKeyId + ":" + signature) ? null : "SignatureDoesNotMatch";
    }

    private static String etag(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02X", b));
        }
        return hex.append('"').toString();
    }

    private static MockResponse error(int status, String code) {
        return xml("<Error><Code>" + code + "</Code><Message>" + code + "</Message><RequestId>0</RequestId>"
                + "<HostId>127.0.0.1</HostId></Error>").setResponseCode(status);
    }

    private static MockResponse xml(String xml) {
        return new MockResponse().addHeader("x-oss-request-id", "0").addHeader("Content-Type", "application/xml")
                .setBody(xml.isEmpty() ? "" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml);
    }

    /** Usage: OssServer port accessKeyId accessKeySecret securityToken bucket...; prints each object it stores. */
    public static void main(String[] args) throws IOException {
        OssServer oss = new OssServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        for (int i = 4; i < args.length; i++) {
            oss.createBucket(args[i]);
        }
        System.out.println("OSS stand-in at " + oss.endpoint());
    }
}
