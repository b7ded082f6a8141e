// Stand-in for the app's own backend server (the service at MbEnvConfig.getServerUrl(), called through
// networking/VolleyMgr and common/Mobiliback), and for the CraftAR cloud collection that server feeds.
// Plain JDK HTTP server + Gson, data in memory, seeded from standin/seed.json. Written from the app's callers.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StandInServer implements HttpHandler {

    public static final String COLLECTION_TOKEN = "standin-cloud-collection";
    static final String BRAINTREE_TOKEN = "standin-braintree-client-token";
    private static final Gson gson = new Gson();
    // General params the app URL-encodes itself (VolleyMgr.addApiParam); in events they arrive encoded once more.
    private static final List<String> ENCODED_PARAMS = Arrays.asList("client", "language", "appVersion", "isMbInternalUser", "lat", "lng", "timeZone");
    private static final int FP = 16;              // fingerprint: FP x FP grey cells
    private static final double MAX_DISTANCE = 24; // mean grey difference (0-255) still counted as the same picture

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final String url;
    private final JsonObject appConfig;
    private final JsonObject catalog;
    private final Map<Integer, JsonObject> products = new LinkedHashMap<>(); // seed products and snaptures
    private final Map<Integer, JsonObject> stores = new LinkedHashMap<>();
    private final Map<String, JsonObject> consumers = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> orders = new HashMap<>();
    private final Map<String, List<JsonObject>> mictures = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<Ref> collection = new ArrayList<>();
    private int lastId = 1000;

    /** A reference image of the recognition collection. */
    private static class Ref {
        final String uuid = UUID.randomUUID().toString();
        final double[] fingerprint;
        final JsonObject item;
        Ref(double[] fingerprint, JsonObject item) {
            this.fingerprint = fingerprint;
            this.item = item;
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;
        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    public static void main(String[] args) throws IOException {
        URL serverUrl = new URL(System.getProperty("renravel.serverUrl", "http://localhost:8765/"));
        StandInServer server = start(serverUrl.getPort() == -1 ? 80 : serverUrl.getPort());
        System.out.println("StandInServer running at " + server.url());
    }

    /** Starts a server on the port (0 = a free one). */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        url = "http://localhost:" + http.getAddress().getPort() + "/";
        String seedText = new String(readAll(StandInServer.class.getResourceAsStream("/standin/seed.json")), StandardCharsets.UTF_8);
        JsonObject seed = gson.fromJson(seedText.replaceAll("\"(img|policies|mb_share)/", "\"" + url + "$1/"), JsonObject.class);
        for (JsonElement product : seed.getAsJsonArray("products")) {
            products.put(product.getAsJsonObject().get("identifier").getAsInt(), product.getAsJsonObject());
        }
        for (JsonElement store : seed.getAsJsonArray("stores")) {
            stores.put(store.getAsJsonObject().get("storeFrontId").getAsInt(), store.getAsJsonObject());
        }
        catalog = seed.getAsJsonObject("catalog");
        appConfig = seed.getAsJsonObject("appConfig");
        for (JsonElement element : seed.getAsJsonArray("collection")) {
            JsonObject ref = element.getAsJsonObject();
            byte[] image = readAll(StandInServer.class.getResourceAsStream("/standin/img/" + ref.get("file").getAsString()));
            if (ref.has("product")) {
                int id = ref.get("product").getAsInt();
                addRef(image, "products/" + id, "product-" + id, products.get(id).get("title").getAsString());
            } else {
                int id = ref.get("store").getAsInt();
                addRef(image, "stores/" + id, "store-" + id, stores.get(id).get("name").getAsString());
            }
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StandInServer");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this);
        http.start();
    }

    public String url() {
        return url;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /* Back office (what a person does at the real service); for runs and tests. */

    /** Marks a micture found with a product, or with a store, or (both null) not found. */
    public synchronized void markMicture(int mictureId, Integer productId, Integer storeId) {
        JsonObject micture = findMicture(String.valueOf(mictureId));
        if (micture == null || (productId != null && products.get(productId) == null) || (storeId != null && stores.get(storeId) == null)) {
            throw new IllegalArgumentException("unknown micture, product or store");
        }
        micture.addProperty("isVisited", false);
        if (productId != null) {
            JsonObject product = new JsonObject();
            product.add("title", products.get(productId).get("title"));
            product.add("brand", products.get(productId).get("brand"));
            micture.addProperty("status", "found");
            micture.addProperty("productId", productId);
            micture.add("product", product);
        } else if (storeId != null) {
            JsonObject store = new JsonObject();
            store.add("title", stores.get(storeId).get("name"));
            micture.addProperty("status", "found");
            micture.addProperty("storeFrontId", storeId);
            micture.add("storeFront", store);
        } else {
            micture.addProperty("status", "not_found");
        }
    }

    /* What the server stored (live objects). */

    public synchronized JsonObject consumer(String identifier) {
        return consumers.get(identifier);
    }

    public synchronized List<JsonObject> orders(String identifier) {
        return listOf(orders, identifier);
    }

    public synchronized List<JsonObject> mictures(String identifier) {
        return listOf(mictures, identifier);
    }

    public synchronized List<JsonObject> events() {
        return events;
    }

    /** A seed product or a snapture; change its sellPrice to make the next order see a new price. */
    public synchronized JsonObject product(int id) {
        return products.get(id);
    }

    /* HTTP */

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getRawPath().substring(1);
            Map<String, byte[]> files = new HashMap<>();
            JsonObject params = params(exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body, files);
            String identifier = exchange.getRequestHeaders().getFirst("identifier");
            if (identifier == null) {
                identifier = str(params, "identifier");
            }
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), path, params, files, body, identifier);
            }
        } catch (Exception e) {
            reply = json(500, errors(0, "Server error: " + e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply route(String method, String path, JsonObject params, Map<String, byte[]> files, byte[] body, String identifier) throws IOException {
        String[] parts = path.split("/");
        String get = method.equals("GET") ? path : "";
        String post = method.equals("POST") ? path : "";
        if (get.equals("sdk")) {
            // Licence check of the SDK keys: always refused.
            return json(200, gson.fromJson("{\"success\":false}", JsonObject.class));
        } else if (get.equals("consumer")) {
            return json(200, consumerOf(identifier));
        } else if (get.equals("orders/new")) {
            JsonObject token = new JsonObject();
            token.addProperty("braintreeToken", BRAINTREE_TOKEN);
            return json(200, token);
        } else if (get.equals("orders")) {
            return json(200, gson.toJsonTree(listOf(orders, identifier)));
        } else if (post.equals("orders")) {
            return json(200, placeOrder(identifier, params));
        } else if (get.equals("app_configs")) {
            return json(200, appConfig);
        } else if (get.equals("catalog")) {
            return json(200, expand(catalog));
        } else if (get.equals("products/get_snaptures")) {
            JsonArray mine = new JsonArray();
            for (JsonObject product : products.values()) {
                if (isSnaptureOf(product, identifier)) {
                    mine.add(product);
                }
            }
            JsonObject result = new JsonObject();
            result.add("products", mine);
            return json(200, result);
        } else if (get.startsWith("products/") && parts.length == 2 && products.containsKey(toInt(parts[1]))) {
            return json(200, products.get(toInt(parts[1])));
        } else if (get.startsWith("stores/") && parts.length == 2 && stores.containsKey(toInt(parts[1]))) {
            return json(200, expand(stores.get(toInt(parts[1]))));
        } else if (get.matches("img/\\w[\\w.-]*")) {
            return image(path);
        } else if (post.equals("products")) {
            return saveSnapture(null, identifier, params, files);
        } else if (post.startsWith("products/") && parts.length == 3 && parts[2].equals("user_update") && products.containsKey(toInt(parts[1]))) {
            return saveSnapture(products.get(toInt(parts[1])), identifier, params, files);
        } else if (method.equals("DELETE") && parts.length == 2 && parts[0].equals("products")) {
            JsonObject product = products.get(toInt(parts[1]));
            if (!isSnaptureOf(product, identifier)) {
                return json(403, errors(0, "Not your snapture"));
            }
            products.remove(toInt(parts[1]));
            removeRef("products/" + parts[1]);
            return json(200, gson.fromJson("{\"success\":true}", JsonObject.class));
        } else if (get.equals("mictures")) {
            JsonArray list = new JsonArray();
            for (JsonObject micture : listOf(mictures, identifier)) {
                if (!micture.has("isRemoved")) {
                    list.add(micture);
                }
            }
            JsonObject time = new JsonObject();
            time.addProperty("currentServerTime", System.currentTimeMillis() / 1000);
            JsonObject result = new JsonObject();
            result.add("mictures", list);
            result.add("time", time);
            return json(200, result);
        } else if (post.equals("mictures")) {
            JsonObject micture = new JsonObject();
            int id = ++lastId;
            micture.addProperty("id", String.valueOf(id));
            if (files.containsKey("image")) {
                micture.addProperty("imageUrl", url + upload(files.get("image")));
            }
            micture.add("consumerDescription", params.get("consumerDescription"));
            micture.addProperty("status", "processing");
            micture.add("email", params.get("consumerEmail"));
            micture.add("nickname", params.get("nickname"));
            micture.addProperty("isFromGallery", "true".equals(str(params, "isFromGallery")));
            micture.addProperty("isVisited", false);
            micture.addProperty("createdAt", System.currentTimeMillis() / 1000);
            consumerOf(identifier);
            listOf(mictures, identifier).add(micture);
            JsonObject result = new JsonObject();
            result.addProperty("mictureId", id);
            return json(200, result);
        } else if (get.equals("mictures/get_new_mictures_count")) {
            return json(200, micturesCount(identifier));
        } else if (post.startsWith("mictures/") && parts.length == 3 && parts[2].equals("user_update")) {
            JsonObject micture = findMicture(parts[1]);
            if (micture == null || !listOf(mictures, identifier).contains(micture)) {
                return json(404, errors(0, "No such micture"));
            }
            if (params.has("isVisited") && params.get("isVisited").getAsBoolean()) {
                micture.addProperty("isVisited", true);
            }
            if (params.has("isRemoved") && params.get("isRemoved").getAsBoolean()) {
                micture.addProperty("isRemoved", true);
            }
            return json(200, micturesCount(identifier));
        } else if (post.equals("events")) {
            return json(200, logEvent(identifier, params, files));
        } else if (get.startsWith("craftar/collections/") && parts.length == 3 && parts[2].equals(COLLECTION_TOKEN)) {
            JsonObject result = new JsonObject();
            result.addProperty("token", COLLECTION_TOKEN);
            return json(200, result);
        } else if (post.equals("craftar/search") && COLLECTION_TOKEN.equals(str(params, "token"))) {
            return json(200, search(body));
        } else if (get.startsWith("policies/") && parts.length == 2 && Arrays.asList("terms_of_service", "return", "privacy", "shipping").contains(parts[1])) {
            String name = parts[1].replace('_', ' ');
            return html("<h1>" + Character.toUpperCase(name.charAt(0)) + name.substring(1) + " policy</h1><p>The stand-in store's " + name + " policy.</p>");
        } else if (get.startsWith("mb_share/product/") && parts.length == 3 && products.containsKey(toInt(parts[2]))) {
            String title = escape(products.get(toInt(parts[2])).get("title").getAsString());
            String connect = str(params, "connect");
            return html("<h1>" + title + "</h1><p>Open it in the app" + (connect == null ? "" : ": <a href=\"" + escape(connect) + "\">" + escape(connect) + "</a>") + "</p>");
        }
        return json(404, errors(0, "Not found: " + method + " " + path));
    }

    /* Orders */

    private JsonObject placeOrder(String identifier, JsonObject params) {
        JsonObject consumer = consumerOf(identifier);
        List<JsonObject> mine = listOf(orders, identifier);
        String guid = str(params, "orderGuidToken");
        for (JsonObject order : mine) {
            if (guid != null && guid.equals(str(order, "orderGuidToken"))) {
                return order; // the same order attempt sent again
            }
        }
        JsonObject product = products.get(toInt(str(params, "productId")));
        if (product == null || product.get("isSnapture").getAsBoolean()) {
            return errors(2, "This product is not for sale.");
        }
        double sellPrice = product.get("sellPrice").getAsDouble();
        if (str(params, "productPrice") == null || Math.abs(Double.parseDouble(str(params, "productPrice")) - sellPrice) > 0.001) {
            JsonObject result = errors(7, "The price has changed.");
            result.getAsJsonArray("errors").get(0).getAsJsonObject().addProperty("new_price", sellPrice);
            return result;
        }
        int quantity = params.has("quantity") ? params.get("quantity").getAsInt() : 1;
        int bought = 0;
        for (JsonObject order : mine) {
            if (order.getAsJsonObject("product").get("identifier").getAsInt() == product.get("identifier").getAsInt()) {
                bought += order.get("quantity").getAsInt();
            }
        }
        int limit = product.get("quantityLimit").getAsInt();
        if (quantity < 1 || (limit > 0 && bought + quantity > limit)) {
            return errors(3, "You can order at most " + limit + " of this product.");
        }
        int sold = product.get("quantitySold").getAsInt();
        if (product.get("enableQuantityLimit").getAsBoolean() && sold + quantity > product.get("quantityForSale").getAsInt()) {
            return errors(4, "Sold out.");
        }
        boolean selfPickup = params.has("isSelfPickup") && params.get("isSelfPickup").getAsBoolean() && product.get("isSelfPickupEnabled").getAsBoolean();
        double shipping = selfPickup ? 0 : product.get("shippingPrice").getAsDouble();
        double total = sellPrice * quantity + shipping;
        double credit = consumer.get("creditAmount").getAsDouble();
        double creditUsed = Math.min(credit, total);

        JsonObject sent = params.has("paymentMethod") ? params.getAsJsonObject("paymentMethod") : null;
        JsonObject paymentMethod = null;
        JsonArray stored = consumer.has("paymentMethods") ? consumer.getAsJsonArray("paymentMethods") : new JsonArray();
        if (sent != null && str(sent, "identifier") != null) {
            for (JsonElement method : stored) {
                if (str(sent, "identifier").equals(str(method.getAsJsonObject(), "id"))) {
                    paymentMethod = method.getAsJsonObject();
                }
            }
        } else if (sent != null && str(sent, "nonce") != null && !str(sent, "nonce").isEmpty()) {
            boolean card = "creditcard".equals(str(sent, "type"));
            paymentMethod = new JsonObject();
            paymentMethod.addProperty("method", card ? "credit_card" : "paypal_account");
            paymentMethod.addProperty("id", "pm-" + (++lastId));
            paymentMethod.addProperty(card ? "creditCardName" : "email", str(sent, "name"));
        }
        if (total - creditUsed > 0 && paymentMethod == null) {
            return errors(81717, "A valid payment method is needed.");
        }

        // Store the order and update the consumer.
        JsonObject shippingAddress = params.has("shippingAddress") ? params.getAsJsonObject("shippingAddress") : new JsonObject();
        boolean useShippingAsBilling = !params.has("use_shipping_as_billing") || params.get("use_shipping_as_billing").getAsBoolean();
        JsonObject billing = new JsonObject();
        if (str(params, "email") != null && !str(params, "email").isEmpty()) {
            consumer.addProperty("email", str(params, "email"));
        }
        if (str(shippingAddress, "name") != null && !str(shippingAddress, "name").isEmpty()) {
            consumer.addProperty("name", str(shippingAddress, "name"));
        }
        consumer.add("shippingAddress", shippingAddress);
        if (useShippingAsBilling) {
            consumer.remove("billingAddress");
        } else {
            JsonObject billingAddress = params.getAsJsonObject("billingAddress");
            consumer.add("billingAddress", billingAddress);
            for (String key : Arrays.asList("name", "address", "city", "state", "country", "zipCode", "phoneNumber")) {
                String value = str(billingAddress, key);
                billing.addProperty("billing" + Character.toUpperCase(key.charAt(0)) + key.substring(1), value == null ? "" : value);
            }
        }
        if (paymentMethod != null) {
            stored.remove(paymentMethod);
            JsonArray methods = new JsonArray();
            methods.add(paymentMethod);
            methods.addAll(stored);
            consumer.add("paymentMethods", methods);
        }
        consumer.addProperty("creditAmount", credit - creditUsed);
        product.addProperty("quantitySold", sold + quantity);

        StringBuilder variants = new StringBuilder();
        if (params.has("variants") && params.get("variants").isJsonObject()) {
            for (Map.Entry<String, JsonElement> variant : params.getAsJsonObject("variants").entrySet()) {
                if (variant.getValue().isJsonObject()) {
                    variants.append(variants.length() == 0 ? "" : ", ").append(variant.getKey()).append(": ").append(str(variant.getValue().getAsJsonObject(), "value"));
                }
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject orderConsumer = new JsonObject();
        orderConsumer.add("id", consumer.get("id"));
        orderConsumer.add("creditAmount", consumer.get("creditAmount"));

        JsonObject order = new JsonObject();
        order.addProperty("id", String.valueOf(++lastId));
        order.addProperty("orderGuidToken", guid);
        order.addProperty("price", total);
        order.addProperty("shippingPrice", shipping);
        order.addProperty("creditAmount", creditUsed);
        order.addProperty("charge", total - creditUsed);
        order.add("currencyCode", product.get("currencyCode"));
        order.add("currencySymbol", product.get("currencySymbol"));
        order.addProperty("quantity", quantity);
        order.addProperty("isSelfPickup", selfPickup);
        order.add("product", product.deepCopy());
        order.addProperty("variantsString", variants.toString());
        order.addProperty("status", "submitted");
        order.addProperty("transactionStatus", "submitted");
        order.addProperty("createdAt", format.format(new Date()));
        order.add("name", consumer.get("name"));
        order.add("email", consumer.get("email"));
        order.add("shippingAddress", shippingAddress);
        order.addProperty("useShippingAsBilling", useShippingAsBilling);
        order.add("billingAddress", billing);
        if (paymentMethod != null) {
            order.add("paymentMethod", paymentMethod.deepCopy());
        }
        order.add("consumer", orderConsumer);
        mine.add(order);
        return order;
    }

    /* Snaptures */

    private Reply saveSnapture(JsonObject product, String identifier, JsonObject params, Map<String, byte[]> files) throws IOException {
        if (product == null) {
            JsonObject contributor = new JsonObject();
            contributor.addProperty("id", consumerOf(identifier).get("id").getAsInt());
            contributor.addProperty("identifier", identifier);
            contributor.addProperty("nickname", str(params, "nickname") == null ? "" : str(params, "nickname"));
            int id = ++lastId;
            product = new JsonObject();
            product.addProperty("id", id);
            product.addProperty("identifier", id);
            product.addProperty("isSnapture", true);
            product.addProperty("currencyCode", "USD");
            product.addProperty("currencySymbol", "$");
            product.add("contributor", contributor);
            product.add("mediaAssets", new JsonArray());
            product.addProperty("snapsCount", 0);
            product.addProperty("linkClicksCount", 0);
            products.put(id, product);
        } else if (!isSnaptureOf(product, identifier)) {
            return json(403, errors(0, "Not your snapture"));
        }
        int id = product.get("identifier").getAsInt();
        for (String key : Arrays.asList("title", "description", "link")) {
            if (params.has(key)) {
                product.add(key, params.get(key));
            }
        }
        if (params.has("sellPrice")) {
            try {
                product.addProperty("sellPrice", Double.parseDouble(str(params, "sellPrice")));
            } catch (NumberFormatException e) {
                product.remove("sellPrice"); // no price given
            }
        }
        JsonObject consumer = consumerOf(identifier);
        if (consumer.get("email").getAsString().isEmpty() && str(params, "consumerEmail") != null) {
            consumer.addProperty("email", str(params, "consumerEmail"));
        }
        if (files.containsKey("image_ir")) {
            JsonObject irAsset = new JsonObject();
            irAsset.addProperty("name", "ir");
            irAsset.addProperty("url", url + upload(files.get("image_ir")));
            product.add("irAsset", irAsset);
            removeRef("products/" + id);
            addRef(files.get("image_ir"), "products/" + id, "snapture-" + id, str(product, "title"));
        }
        if (files.containsKey("image_display") || product.getAsJsonArray("mediaAssets").size() == 0 && product.has("irAsset")) {
            JsonObject display = new JsonObject();
            display.addProperty("name", "display");
            display.addProperty("url", files.containsKey("image_display") ? url + upload(files.get("image_display")) : str(product.getAsJsonObject("irAsset"), "url"));
            JsonArray mediaAssets = new JsonArray();
            mediaAssets.add(display);
            product.add("mediaAssets", mediaAssets);
        }
        for (Ref ref : collection) {
            if (ref.item.get("url").getAsString().equals(url + "products/" + id) && product.has("title")) {
                ref.item.add("name", product.get("title"));
            }
        }
        return json(200, product);
    }

    private boolean isSnaptureOf(JsonObject product, String identifier) {
        return product != null && product.get("isSnapture").getAsBoolean()
                && product.getAsJsonObject("contributor").get("identifier").getAsString().equals(identifier);
    }

    /* Events */

    private JsonObject logEvent(String identifier, JsonObject params, Map<String, byte[]> files) {
        JsonObject event = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
            String value = entry.getValue().getAsString();
            event.addProperty(entry.getKey(), ENCODED_PARAMS.contains(entry.getKey()) ? decode(value) : value);
        }
        if (files.containsKey("image")) {
            event.addProperty("image", url + upload(files.get("image")));
        }
        events.add(event);
        // Snapture counters, from views by others (the app sends these only when the viewer is not the contributor).
        JsonObject product = products.get(toInt(str(params, "productId")));
        if (product != null && product.get("isSnapture").getAsBoolean()) {
            String counter = "ExpScanSuccessSnapture".equals(str(params, "name")) ? "snapsCount" : "UserClickSnaptureLink".equals(str(params, "name")) ? "linkClicksCount" : null;
            if (counter != null) {
                product.addProperty(counter, product.get(counter).getAsInt() + 1);
            }
        }
        return gson.fromJson("{\"success\":true}", JsonObject.class);
    }

    /* Mictures */

    private JsonObject findMicture(String id) {
        for (List<JsonObject> list : mictures.values()) {
            for (JsonObject micture : list) {
                if (micture.get("id").getAsString().equals(id)) {
                    return micture;
                }
            }
        }
        return null;
    }

    private JsonObject micturesCount(String identifier) {
        int count = 0;
        for (JsonObject micture : listOf(mictures, identifier)) {
            if ("found".equals(str(micture, "status")) && !micture.get("isVisited").getAsBoolean() && !micture.has("isRemoved")) {
                count++;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("mictures_count", count);
        return result;
    }

    /* Recognition collection */

    private void addRef(byte[] image, String itemPath, String itemId, String name) throws IOException {
        double[] fingerprint = fingerprint(image);
        if (fingerprint != null) {
            JsonObject item = new JsonObject();
            item.addProperty("url", url + itemPath);
            item.addProperty("id", itemId);
            item.addProperty("name", name == null ? "" : name);
            collection.add(new Ref(fingerprint, item));
        }
    }

    private void removeRef(String itemPath) {
        for (int i = collection.size() - 1; i >= 0; i--) {
            if (collection.get(i).item.get("url").getAsString().equals(url + itemPath)) {
                collection.remove(i);
            }
        }
    }

    private JsonObject search(byte[] query) throws IOException {
        List<JsonObject> results = new ArrayList<>();
        double[] fingerprint = fingerprint(query);
        for (Ref ref : collection) {
            double best = Double.MAX_VALUE;
            for (int turn = 0; fingerprint != null && turn < 4; turn++) {
                double distance = 0;
                for (int i = 0; i < fingerprint.length; i++) {
                    distance += Math.abs(fingerprint[i] - ref.fingerprint[i]);
                }
                best = Math.min(best, distance / fingerprint.length);
                fingerprint = rotate(fingerprint);
            }
            if (best <= MAX_DISTANCE) {
                JsonObject result = new JsonObject();
                result.addProperty("score", (int) Math.round(100 - best * 100 / 255));
                result.add("item", ref.item);
                result.addProperty("imageUuid", ref.uuid);
                results.add(result);
            }
        }
        results.sort((a, b) -> b.get("score").getAsInt() - a.get("score").getAsInt());
        JsonObject reply = new JsonObject();
        reply.add("results", gson.toJsonTree(results));
        return reply;
    }

    /** Mean grey of FP x FP cells of the picture; null when it is no picture. */
    static double[] fingerprint(byte[] image) throws IOException {
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image));
        if (picture == null) {
            return null;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        double[] sums = new double[FP * FP];
        int[] counts = new int[FP * FP];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, y);
                int cell = (y * FP / height) * FP + x * FP / width;
                sums[cell] += 0.299 * ((rgb >> 16) & 255) + 0.587 * ((rgb >> 8) & 255) + 0.114 * (rgb & 255);
                counts[cell]++;
            }
        }
        for (int i = 0; i < sums.length; i++) {
            sums[i] = sums[i] / Math.max(1, counts[i]);
        }
        return sums;
    }

    /** The fingerprint of the picture turned 90 degrees clockwise. */
    private static double[] rotate(double[] fingerprint) {
        double[] turned = new double[fingerprint.length];
        for (int y = 0; y < FP; y++) {
            for (int x = 0; x < FP; x++) {
                turned[y * FP + x] = fingerprint[(FP - 1 - x) * FP + y];
            }
        }
        return turned;
    }

    /* Helpers */

    private JsonObject consumerOf(String identifier) {
        JsonObject consumer = consumers.get(identifier);
        if (consumer == null) {
            consumer = new JsonObject();
            consumer.addProperty("id", String.valueOf(consumers.size() + 1));
            consumer.addProperty("name", "");
            consumer.addProperty("email", "");
            consumer.addProperty("creditAmount", 0.0);
            consumers.put(identifier, consumer);
        }
        return consumer;
    }

    /** Store or catalog with its product ids replaced by the products. */
    private JsonObject expand(JsonObject source) {
        JsonObject result = source.deepCopy();
        List<JsonObject> parts = new ArrayList<>(Collections.singletonList(result));
        for (int i = 0; i < parts.size(); i++) {
            for (Map.Entry<String, JsonElement> entry : parts.get(i).entrySet()) {
                if (entry.getValue().isJsonArray()) {
                    JsonArray array = entry.getValue().getAsJsonArray();
                    for (int j = 0; j < array.size(); j++) {
                        if (array.get(j).isJsonPrimitive()) {
                            array.set(j, products.get(array.get(j).getAsInt()));
                        } else if (array.get(j).isJsonObject()) {
                            parts.add(array.get(j).getAsJsonObject());
                        }
                    }
                }
            }
        }
        return result;
    }

    private Reply image(String path) throws IOException {
        byte[] bytes = uploads.get(path);
        InputStream seed = StandInServer.class.getResourceAsStream("/standin/" + path);
        if (bytes == null && seed != null) {
            bytes = readAll(seed);
        }
        if (bytes == null) {
            return json(404, errors(0, "No such image"));
        }
        return new Reply(200, path.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
    }

    private String upload(byte[] image) {
        String path = "img/u" + (++lastId) + ".jpg";
        uploads.put(path, image);
        return path;
    }

    private static <T> List<T> listOf(Map<String, List<T>> lists, String identifier) {
        List<T> list = lists.get(identifier);
        if (list == null) {
            list = new ArrayList<>();
            lists.put(identifier, list);
        }
        return list;
    }

    private static JsonObject errors(int code, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("description", description);
        JsonArray list = new JsonArray();
        list.add(error);
        JsonObject result = new JsonObject();
        result.add("errors", list);
        return result;
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String body) {
        return new Reply(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Query, JSON, form or multipart params as one object (form values are strings); file parts go to files. */
    private static JsonObject params(String query, Headers headers, byte[] body, Map<String, byte[]> files) {
        JsonObject params = new JsonObject();
        String type = headers.getFirst("Content-Type") == null ? "" : headers.getFirst("Content-Type");
        String form = new String(body, StandardCharsets.ISO_8859_1);
        for (String pair : ((query == null ? "" : query) + "&" + (type.startsWith("application/x-www-form-urlencoded") ? form : "")).split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                params.addProperty(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        if (type.startsWith("application/json") && body.length > 0) {
            for (Map.Entry<String, JsonElement> entry : gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class).entrySet()) {
                params.add(entry.getKey(), entry.getValue());
            }
        } else if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
            for (String part : form.split("\r?\n?" + java.util.regex.Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                if (end < 0) {
                    continue;
                }
                String head = part.substring(0, end);
                byte[] content = part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
                String name = head.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) {
                    files.put(name, content);
                } else {
                    params.addProperty(name, new String(content, StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
