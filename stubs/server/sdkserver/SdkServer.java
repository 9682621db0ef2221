/*
 * Stand-in for the ticketing SDK's own server (MtsService.svc), which can't be had. A small working
 * replacement written from the SDK's client code: the paths of app.db.ServiceUrls, the request
 * bodies of the app/account requests, UserRequestFactory and TicketSync, the fields the parsers in
 * modules/** read, the signatures of core.communication.HttpRequestHelper and
 * app.secure.CryptoUtils. HTTPS on https://localhost:8443/ with the test certificate in this folder
 * (localhost.p12; othername.p12 is the same host under another certificate name; the test JVM
 * trusts both through truststore.p12, set in the pom's surefire argLine; store password
 * "sdkserver"). Accounts, devices, tickets, activations and purchases are kept in memory; every
 * answer is computed from the request and that state. Not a copy of the real service: only what
 * the SDK calls.
 *
 * Start by hand: see main.
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SdkServer {

    static final String SERVICE = "/MtsService.svc";
    static final String PURCHASE_PAGE = "/purchase";
    static final String STORE_PASSWORD = "sdkserver";
    /** a request whose Header.Timestamp is further than this from the server clock gets 154 */
    static final long MAX_CLOCK_SKEW = 10 * 60 * 1000L;
    /** /getConfiguration asks the device to correct its clock when it is off by this much */
    static final long TIME_ADJUSTMENT_SKEW = 5_000L;
    static final int RSA_KEY_ID = 1;
    static final int TOPOLOGY_VERSION = 1;

    // error codes the client branches on (sdk.APIResponse, HttpRequestHelper)
    static final int INVALID_COMMUNICATION_KEY = 1, WRONG_EMAIL_OR_PASSWORD = 3, NOT_EXISTING_CLIENT = 5,
            INVALID_PARAMETER_FORMAT = 101, EMAIL_ALREADY_REGISTERED = 103, NOT_EXISTING_PURCHASED_TICKET = 113,
            WRONG_PASSWORD = 114, DEVICE_ALREADY_REGISTERED = 115, WRONG_DEVICE_FOR_CLIENT = 116,
            TIMESTAMP_INVALID = 154, INVALID_SESSION = 156, TOKEN_ALREADY_REQUESTED = 160,
            NEW_PASSWORD_SAME_AS_OLD = 162, NEW_DEVICE_SAME_AS_OLD = 163, NOT_EXISTING_RESELLER = 164,
            ACCOUNT_DEFERRED = 165;

    // the catalogue the stand-in sells (topology of /ticketTypes)
    record TicketType(int id, int code, String name, String description, int minutes, int period,
                      int expirationDays, boolean personalized, boolean singleRide, int price) {}
    record Concession(int id, int code, String name, String description) {}

    static final List<TicketType> TICKET_TYPES = List.of(
            new TicketType(1, 101, "Single ride 100 min", "One journey within 100 minutes", 100, 0, 365, false, true, 150),
            new TicketType(2, 102, "24 hours", "Unlimited travel for 24 hours", 1440, 0, 365, false, false, 700),
            new TicketType(3, 103, "Monthly pass", "Unlimited travel for one month", 0, 100, 30, true, false, 3500));
    static final List<Concession> CONCESSIONS = List.of(
            new Concession(1, 1, "Full fare", "Standard fare"),
            new Concession(2, 2, "Reduced", "Reduced fare"));
    static final String CATEGORY = "Urban", ZONE = "Zone A", ROUTE = "All lines", CURRENCY = "EUR";

    static class Account {
        long id;
        String name, email, password, device, photo;
        long lockoutUntil;
        int passwordResets;
        final Map<String, String> personalData = new LinkedHashMap<>();
    }

    static class Ticket {
        long id, clientId, purchased;
        TicketType type;
        Concession concession;
        String token;
        Long activated, expired, singleRideActivated, trainRideActivated;
        Double latitude, longitude;
    }

    static class Session {
        String id, lang;
        long clientId;
        Ticket ticket;
    }

    /** a refused request: answered with Success false and this error code */
    @SuppressWarnings("serial")
    static class Fault extends RuntimeException {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** one call: its body, its header's reseller key and device, its server time */
    class Call {
        final JSONObject body;
        String resellerKey, device;
        long timestamp, now = now();

        Call(JSONObject body) {
            this.body = body;
        }

        /** the stored client named by ClientId, on the device of the header, not locked out */
        Account client() {
            Account account = accounts.get(body.optLong("ClientId"));
            if (account == null) throw new Fault(NOT_EXISTING_CLIENT, "The client does not exist");
            if (!account.device.equals(device)) throw new Fault(WRONG_DEVICE_FOR_CLIENT, "Wrong device number for the client");
            if (account.lockoutUntil > now) throw new Fault(ACCOUNT_DEFERRED, "The account is locked until " + formatDate(account.lockoutUntil));
            return account;
        }

        Account client(String passwordKey) {
            Account account = client();
            if (!account.password.equals(body.optString(passwordKey))) throw new Fault(WRONG_PASSWORD, "Wrong password");
            return account;
        }

        String required(String key) {
            String value = body.optString(key, "");
            if (value.isEmpty()) throw new Fault(INVALID_PARAMETER_FORMAT, "Missing " + key);
            return value;
        }
    }

    private final int port;
    private final String keystore;
    private final Map<String, String> resellers = new ConcurrentHashMap<>();
    private String hashSalt;
    private volatile long clockOffset;
    private volatile long deviceChangeLockout;
    private volatile boolean tamperAnswers;
    private HttpsServer server;
    private ExecutorService executor;
    private final KeyPair ticketKeys;

    // the state, read by the SDK's tests to see what their calls did
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<Long, Ticket> tickets = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private long nextClientId = 1, nextTicketId = 1001;

    /**
     * @param keystore file in stubs/server/sdkserver holding the server's key and certificate
     */
    public SdkServer(int port, String keystore) {
        this.port = port;
        this.keystore = keystore;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // 1024 bits: the signature, a Field of the signed ticket, must fit its one-byte length
            generator.initialize(1024);
            ticketKeys = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** a reseller the server knows: requests are signed with its key */
    public SdkServer reseller(String id, String key) {
        resellers.put(id, key);
        return this;
    }

    /** the salt of the purchase URL's Hash (the SDK's hashSalt resource) */
    public SdkServer hashSalt(String salt) {
        hashSalt = salt;
        return this;
    }

    /** moves the server clock against the machine's, as a server whose clock differs from the device */
    public void setClockOffset(long millis) {
        clockOffset = millis;
    }

    /** how long an account stays locked after a login with a new device (0: not locked) */
    public void setDeviceChangeLockout(long millis) {
        deviceChangeLockout = millis;
    }

    /** changes each answer after it is signed, as a third party on the way would */
    public void setTamperAnswers(boolean tamper) {
        tamperAnswers = tamper;
    }

    /** the public half of the RSA key handed out by /actualClientPrivateKey, which signs tickets */
    public PublicKey ticketKey() {
        return ticketKeys.getPublic();
    }

    public synchronized SdkServer start() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs", "server", "sdkserver", keystore))) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, STORE_PASSWORD.toCharArray());
        // the JVM's first TLS provider: under Robolectric that is Conscrypt, beside which the
        // JDK's own TLS can't start
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // a thread per connection: the client's certificate check opens a second connection that
        // only shakes hands and then stays idle
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "sdkserver");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith(PURCHASE_PAGE)) {
                String page;
                synchronized (this) {
                    page = purchasePage(path.substring(PURCHASE_PAGE.length()), query(query));
                }
                send(exchange, 200, "text/html; charset=utf-8", page, null);
                return;
            }
            if (!path.startsWith(SERVICE + "/")) {
                send(exchange, 404, "text/plain", "not found", null);
                return;
            }
            Call call;
            try {
                call = new Call(body.isEmpty() ? new JSONObject() : new JSONObject(body));
            } catch (JSONException e) {
                answer(exchange, null, error(INVALID_PARAMETER_FORMAT, "The request is not JSON"));
                return;
            }
            JSONObject answer;
            try {
                if (!body.isEmpty()) verify(call, body, exchange.getRequestHeaders().getFirst("ShaSign"));
                synchronized (this) {
                    answer = dispatch(path.substring(SERVICE.length()), call, exchange);
                }
            } catch (Fault fault) {
                answer = error(fault.code, fault.getMessage());
            } catch (JSONException e) {
                answer = error(INVALID_PARAMETER_FORMAT, e.getMessage());
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", "not found", null);
            } else {
                answer(exchange, call.resellerKey, answer);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e), null);
        }
    }

    /**
     * The client sends ShaSign = SHA-256 hex of reseller key + body (HttpRequestHelper.computeShaSign)
     * and Header.ConnectionKey = SHA-256 hex of Timestamp + reseller key (CryptoUtils.putRequestHeader).
     */
    private void verify(Call call, String body, String shaSign) {
        JSONObject header = call.body.optJSONObject("Header");
        if (header == null) throw new Fault(INVALID_PARAMETER_FORMAT, "Missing Header");
        String key = resellers.get(header.optString("ResellerIdentifier"));
        if (key == null) throw new Fault(NOT_EXISTING_RESELLER, "The reseller does not exist");
        call.resellerKey = key;
        long timestamp = header.optLong("Timestamp");
        if (!sha256Hex(key + body).equals(shaSign)
                || !sha256Hex(timestamp + key).equals(header.optString("ConnectionKey"))) {
            throw new Fault(INVALID_COMMUNICATION_KEY, "Invalid communication key");
        }
        if (Math.abs(call.now - timestamp) > MAX_CLOCK_SKEW) {
            throw new Fault(TIMESTAMP_INVALID, "The timestamp is invalid or too old");
        }
        call.timestamp = timestamp;
        call.device = header.optString("DeviceNumber");
    }

    /** answers are signed as the client checks them: ShaSign = SHA-256 hex of reseller key + body */
    private void answer(HttpExchange exchange, String resellerKey, JSONObject answer) throws IOException {
        String body = ascii(answer.toString());
        String shaSign = resellerKey == null ? null : sha256Hex(resellerKey + body);
        if (tamperAnswers) body = body.replaceFirst("\\{", "{\"Tampered\":true,");
        send(exchange, 200, "application/json", body, shaSign);
    }

    private static void send(HttpExchange exchange, int status, String type, String body, String shaSign) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        if (shaSign != null) exchange.getResponseHeaders().set("ShaSign", shaSign);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static JSONObject error(int code, String message) {
        try {
            JSONObject error = new JSONObject().put("ErrorCode", code).put("ErrorMessage", message).put("ParameterName", "");
            return new JSONObject().put("Success", false).put("Errors", new JSONArray().put(error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("Success", true);
    }

    private JSONObject dispatch(String path, Call call, HttpExchange exchange) throws JSONException {
        boolean signed = call.resellerKey != null;
        switch (path) {
            case "/getSystemTime":
                return ok().put("SystemTimeUtc", formatDate(call.now));
            case "/getConfiguration":
                return configuration(call, "https://" + exchange.getRequestHeaders().getFirst("Host") + PURCHASE_PAGE);
            case "/ticketTypes":
                return topology();
            case "/flashPassAnimation":
                return flashPassAnimations(call);
        }
        if (!signed) throw new Fault(INVALID_COMMUNICATION_KEY, "Unsigned request");
        switch (path) {
            case "/actualClientPrivateKey":
                return ok().put("ClientPrivateKey", Base64.getEncoder().encodeToString(ticketKeys.getPrivate().getEncoded()))
                        .put("KeyId", RSA_KEY_ID);
            case "/registration/clients":
                return register(call);
            case "/login":
                return login(call);
            case "/resetPassword":
                return resetPassword(call);
            case "/getPersonalData":
                return personalData(call.client("Password"));
            case "/fillPersonalData": {
                Account account = call.client("Password");
                for (String key : new String[]{"StateId", "FirstName", "LastName", "AddressLine1", "AddressLine2", "AddressLine3", "AddressLine4"}) {
                    if (call.body.has(key)) account.personalData.put(key, call.body.getString(key));
                }
                return personalData(account);
            }
            case "/changeUserDetails":
                return changeUserDetails(call);
            case "/changePassword": {
                Account account = call.client("OldPassword");
                String password = call.required("NewPassword");
                if (password.equals(account.password)) throw new Fault(NEW_PASSWORD_SAME_AS_OLD, "The new password is the old one");
                account.password = password;
                return ok();
            }
            case "/deleteAccount": {
                Account account = call.client("Password");
                accounts.remove(account.id);
                tickets.values().removeIf(ticket -> ticket.clientId == account.id);
                return ok();
            }
            case "/getUserPhoto": {
                Account account = call.client("Password");
                return account.photo == null ? ok() : ok().put("Data", account.photo);
            }
            case "/uploadUserPhoto": {
                Account account = call.client("Password");
                account.photo = call.required("Data");
                return ok();
            }
            case "/purchasedTickets":
                return purchasedTickets(call.client());
            case "/purchasedTicketActivation":
                return activations(call);
            case "/ticketToken":
                return ticketToken(call);
            default:
                return null;
        }
    }

    private JSONObject configuration(Call call, String purchaseAddress) throws JSONException {
        // the device clock is judged by the header's timestamp; an unsigned call has none
        boolean adjust = call.resellerKey != null && Math.abs(call.now - call.timestamp) >= TIME_ADJUSTMENT_SKEW;
        return ok().put("TopologyVersionId", TOPOLOGY_VERSION)
                .put("RsaKeyId", RSA_KEY_ID)
                .put("FlashPassAnimationId", today(call.now).toEpochDay())
                .put("TicketSelectionAddress", purchaseAddress)
                .put("TimeAdjustmentRequired", adjust)
                .put("SystemTimeUtc", formatDate(call.now))
                .put("OnlineTicketActivation", true)
                .put("TicketInstanceValidityTime", 30)
                .put("AutomaticClientDailyLogout", false);
    }

    private static JSONObject topology() throws JSONException {
        JSONArray types = new JSONArray(), assignments = new JSONArray(), concessions = new JSONArray();
        for (TicketType type : TICKET_TYPES) {
            JSONArray prices = new JSONArray();
            for (Concession concession : CONCESSIONS) {
                prices.put(new JSONObject().put("ConcessionId", concession.id()).put("Value", price(type, concession)));
            }
            types.put(new JSONObject().put("Id", type.id()).put("Code", type.code()).put("Name", type.name())
                    .put("Description", type.description()).put("Currency", CURRENCY)
                    .put("StartDateTime", formatDate(0)).put("EndDateTime", formatDate(4102444800000L))
                    .put("IsActivatedOnPurchase", false).put("PeriodOfValidity", type.period())
                    .put("TimeOfValidity", type.minutes()).put("ExpirationDays", type.expirationDays())
                    .put("RouteId", 1).put("ZoneId", 1)
                    .put("Prices", prices).put("TicketCategories", new JSONArray().put(new JSONObject().put("CategoryId", 1))));
            assignments.put(new JSONObject().put("TicketTypeCode", type.code()).put("TicketStyleSheetId", type.personalized() ? 2 : 1));
        }
        for (Concession concession : CONCESSIONS) {
            concessions.put(new JSONObject().put("Id", concession.id()).put("Code", concession.code())
                    .put("Name", concession.name()).put("Description", concession.description()));
        }
        JSONArray sheets = new JSONArray()
                .put(new JSONObject().put("StyleSheetId", 1).put("StyleElements", styleElements("#1A237E", "#FFFFFF")))
                .put(new JSONObject().put("StyleSheetId", 2).put("StyleElements", styleElements("#004D40", "#FFFFFF")));
        return ok()
                .put("Categories", new JSONArray().put(new JSONObject().put("Id", 1).put("Name", CATEGORY).put("Code", 1).put("Description", "Urban transport")))
                .put("TicketTypes", types)
                .put("Zones", new JSONArray().put(new JSONObject().put("Id", 1).put("Name", ZONE).put("Code", 1).put("Description", "City area")))
                .put("Routes", new JSONArray().put(new JSONObject().put("Id", 1).put("Name", ROUTE).put("Code", 1).put("Description", "Bus, tram and metro")))
                .put("Concessions", concessions)
                // style sheets of the UI (UIStyleParser) and of the tickets (TicketStyleParser)
                .put("StyleElements", styleElements("#FFFFFF", "#212121"))
                .put("Assignments", assignments)
                .put("TicketStyleSheets", sheets);
    }

    private static JSONArray styleElements(String background, String font) throws JSONException {
        JSONArray elements = new JSONArray();
        String[] names = {"Background", "Title", "Text"};
        for (int i = 0; i < names.length; i++) {
            elements.put(new JSONObject().put("Id", i + 1).put("ElementType", i).put("Name", names[i])
                    .put("FontTypeId", 1).put("FontIsBold", i == 1).put("FontIsItalic", false).put("FontSize", i == 1 ? 20 : 14)
                    .put("FontColour", font).put("BackgroundColour", background).put("BackgroundAlpha", 255).put("ImageId", JSONObject.NULL));
        }
        return elements;
    }

    /** the reduced fare is half the full fare */
    static int price(TicketType type, Concession concession) {
        return concession.id() == 1 ? type.price() : type.price() / 2;
    }

    /**
     * One animation a day, yesterday to a week ahead, dated at 12:00 UTC of its day: colour 1-6
     * and shape 1-4 follow the day.
     */
    private JSONObject flashPassAnimations(Call call) throws JSONException {
        JSONArray animations = new JSONArray();
        LocalDate today = today(call.now);
        for (int day = -1; day <= 7; day++) {
            LocalDate date = today.plusDays(day);
            long epochDay = date.toEpochDay();
            animations.put(new JSONObject().put("ColorCode", 1 + epochDay % 6).put("ShapeCode", 1 + (epochDay / 6) % 4)
                    .put("Date", formatDate(date.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli())));
        }
        return ok().put("FlashPassAnimations", animations);
    }

    private static LocalDate today(long now) {
        return new Date(now).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private JSONObject register(Call call) throws JSONException {
        String email = call.required("Email"), password = call.required("Password"), name = call.required("UserName");
        if (findByEmail(email) != null) throw new Fault(EMAIL_ALREADY_REGISTERED, "The e-mail is already registered");
        for (Account other : accounts.values()) {
            if (other.device.equals(call.device)) throw new Fault(DEVICE_ALREADY_REGISTERED, "The device is already registered");
        }
        Account account = new Account();
        account.id = nextClientId++;
        account.name = name;
        account.email = email;
        account.password = password;
        account.device = call.device;
        accounts.put(account.id, account);
        return ok().put("ClientId", account.id);
    }

    /** plain login, or with NewDevice: the account moves to the header's device and takes NewPassword */
    private JSONObject login(Call call) throws JSONException {
        Account account = findByEmail(call.required("Email"));
        if (account == null || !account.password.equals(call.body.optString("Password"))) {
            throw new Fault(WRONG_EMAIL_OR_PASSWORD, "Wrong e-mail or password");
        }
        if (call.body.optBoolean("NewDevice")) {
            if (account.device.equals(call.device)) throw new Fault(NEW_DEVICE_SAME_AS_OLD, "The new device is the old one");
            account.device = call.device;
            account.password = call.required("NewPassword");
            if (deviceChangeLockout > 0) account.lockoutUntil = call.now + deviceChangeLockout;
        } else if (!account.device.equals(call.device)) {
            throw new Fault(WRONG_DEVICE_FOR_CLIENT, "The account is registered on another device");
        }
        return ok().put("ClientId", account.id).put("UserName", account.name)
                .put("LockoutUntilDateUtc", account.lockoutUntil > call.now ? formatDate(account.lockoutUntil) : JSONObject.NULL);
    }

    /** by e-mail when logged out, by ClientId when logged in; the reset mail is only counted */
    private JSONObject resetPassword(Call call) throws JSONException {
        Account account = call.body.has("ClientId") ? call.client() : findByEmail(call.required("Email"));
        if (account == null) throw new Fault(NOT_EXISTING_CLIENT, "The client does not exist");
        account.passwordResets++;
        return ok();
    }

    /** {UserName} changes the name; {Email, NewPassword} changes the e-mail with its new password hash */
    private JSONObject changeUserDetails(Call call) throws JSONException {
        Account account = call.client("Password");
        if (call.body.has("Email")) {
            String email = call.required("Email");
            Account other = findByEmail(email);
            if (other != null && other != account) throw new Fault(EMAIL_ALREADY_REGISTERED, "The e-mail is already registered");
            account.email = email;
            account.password = call.required("NewPassword");
        } else {
            account.name = call.required("UserName");
        }
        return ok();
    }

    private static JSONObject personalData(Account account) throws JSONException {
        JSONObject answer = ok();
        for (Map.Entry<String, String> entry : account.personalData.entrySet()) answer.put(entry.getKey(), entry.getValue());
        return answer;
    }

    private Account findByEmail(String email) {
        for (Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email)) return account;
        }
        return null;
    }

    private JSONObject purchasedTickets(Account account) throws JSONException {
        JSONArray list = new JSONArray();
        for (Ticket ticket : tickets.values()) {
            if (ticket.clientId != account.id) continue;
            TicketType type = ticket.type;
            JSONArray fields = new JSONArray()
                    .put(new JSONObject().put("Id", 1).put("Value", ticket.id))
                    .put(new JSONObject().put("Id", 4).put("Value", type.code()))
                    .put(new JSONObject().put("Id", 7).put("Value", ticket.concession.code()));
            list.put(new JSONObject().put("PurchasedTicketId", ticket.id).put("DeviceNumber", account.device)
                    .put("Fields", fields).put("TicketToken", ticket.token == null ? JSONObject.NULL : ticket.token)
                    .put("ConcessionName", ticket.concession.name()).put("IsActive", ticket.activated != null)
                    .put("Price", price(type, ticket.concession)).put("RouteName", ROUTE).put("ZoneName", ZONE)
                    .put("IsPersonalized", type.personalized()).put("TicketTypeName", type.name())
                    .put("TicketTypeDescription", type.description()).put("Currency", CURRENCY)
                    .put("PurchasedDate", formatDate(ticket.purchased)).put("StartDateTime", formatDate(ticket.purchased))
                    .put("EndDateTime", formatDate(endOf(ticket)))
                    .put("ActivatedDate", dateOrNull(ticket.activated)).put("ExpiredDate", dateOrNull(ticket.expired))
                    .put("PeriodOfValidity", type.period()).put("TimeOfValidity", type.minutes())
                    .put("ExpirationDays", type.expirationDays())
                    .put("IsSingleRide", type.singleRide()).put("SingleRideActivationDate", dateOrNull(ticket.singleRideActivated))
                    .put("IsTrainSingleRide", type.singleRide()).put("TrainSingleRideActivationDate", dateOrNull(ticket.trainRideActivated))
                    .put("SalesId", ticket.id).put("TransferStatus", 0));
        }
        return ok().put("PurchasedTickets", list);
    }

    /** the last day a ticket can be used: its expiration days after the purchase */
    private static long endOf(Ticket ticket) {
        return ticket.purchased + ticket.type.expirationDays() * 24L * 3600 * 1000;
    }

    /** activations made on the device; the first activation date of a ticket stays */
    private JSONObject activations(Call call) throws JSONException {
        Account account = call.client();
        JSONArray list = call.body.getJSONArray("PurchasedTickets");
        List<Ticket> found = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            Ticket ticket = tickets.get(list.getJSONObject(i).getLong("PurchasedTicketId"));
            if (ticket == null || ticket.clientId != account.id) {
                throw new Fault(NOT_EXISTING_PURCHASED_TICKET, "The purchased ticket does not exist");
            }
            found.add(ticket);
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject activation = list.getJSONObject(i);
            Ticket ticket = found.get(i);
            if (ticket.activated == null && activation.has("ActivatedDate")) {
                ticket.activated = parseDate(activation.getString("ActivatedDate"));
                ticket.expired = activation.has("ExpiredDate") ? parseDate(activation.getString("ExpiredDate")) : null;
                ticket.latitude = activation.has("Latitude") ? activation.getDouble("Latitude") : null;
                ticket.longitude = activation.has("Longitude") ? activation.getDouble("Longitude") : null;
            }
            if (ticket.singleRideActivated == null && activation.has("SingleRideActivationDate")) {
                ticket.singleRideActivated = parseDate(activation.getString("SingleRideActivationDate"));
            }
            if (ticket.trainRideActivated == null && activation.has("TrainSingleRideActivationDate")) {
                ticket.trainRideActivated = parseDate(activation.getString("TrainSingleRideActivationDate"));
            }
        }
        return ok();
    }

    /** the ticket chosen on the purchase page of this session, once, with its token */
    private JSONObject ticketToken(Call call) throws JSONException {
        Account account = call.client();
        Session session = sessions.get(call.body.optString("SessionIdentifier"));
        if (session == null || session.clientId != account.id || session.ticket == null) {
            throw new Fault(INVALID_SESSION, "Invalid session identifier");
        }
        Ticket ticket = session.ticket;
        if (ticket.token != null) throw new Fault(TOKEN_ALREADY_REQUESTED, "The purchase token was already requested");
        ticket.token = sha256Hex(session.id + ticket.id + UUID.randomUUID());
        TicketType type = ticket.type;
        return ok().put("TicketToken", ticket.token).put("Price", price(type, ticket.concession))
                .put("TicketTypeName", type.name()).put("TicketTypeDescription", type.description())
                .put("CategoryName", CATEGORY).put("ZoneName", ZONE)
                .put("StartDateTime", formatDate(ticket.purchased)).put("EndDateTime", formatDate(endOf(ticket)))
                .put("PeriodOfValidity", type.period()).put("TimeOfValidity", type.minutes())
                .put("ExpirationDays", type.expirationDays()).put("IsPersonalized", type.personalized());
    }

    /**
     * The page at TicketSelectionAddress. Opened with UserID, SessionID, Timestamp, Lang and Hash =
     * SHA-256 hex of UserID + SessionID + Timestamp + Lang + hashSalt (PurchaseUrlBuilder): lists the
     * ticket types (DOM read by BuyTicketWebViewFragment: contentDiv, article, post-content, h2).
     * /select records the chosen ticket as the session's purchase and shows it (confirmTicket).
     */
    private String purchasePage(String path, Map<String, String> query) {
        boolean italian = "ITA".equals(query.get("Lang"));
        if (path.isEmpty() || path.equals("/")) {
            String user = query.get("UserID"), sessionId = query.get("SessionID"), lang = query.get("Lang");
            String hash = sha256Hex(user + sessionId + query.get("Timestamp") + lang + hashSalt);
            Account account = user == null ? null : accounts.get(Long.parseLong(user));
            Session session = sessions.get(sessionId);
            if (!hash.equalsIgnoreCase(String.valueOf(query.get("Hash"))) || account == null
                    || (session != null && session.clientId != account.id)) {
                return page(italian, "<p id=\"error\">" + (italian ? "Richiesta non valida" : "Invalid request") + "</p>");
            }
            if (session == null) {
                session = new Session();
                session.id = sessionId;
                session.clientId = account.id;
                session.lang = lang;
                sessions.put(sessionId, session);
            }
            StringBuilder list = new StringBuilder("<div id=\"contentDiv\">");
            for (TicketType type : TICKET_TYPES) {
                list.append("<article onclick=\"location.href='").append(PURCHASE_PAGE).append("/select?SessionID=")
                        .append(sessionId).append("&amp;TicketTypeId=").append(type.id()).append("&amp;ConcessionId=1'\">")
                        .append("<div class=\"post-content\"><h2>").append(type.name()).append("</h2><p>")
                        .append(type.description()).append("</p><p>").append(euros(type.price())).append("</p></div></article>");
            }
            return page(italian, list.append("</div>").toString());
        }
        if (path.equals("/select")) {
            Session session = sessions.get(query.get("SessionID"));
            TicketType type = find(TICKET_TYPES, query.get("TicketTypeId"));
            Concession concession = CONCESSIONS.stream().filter(c -> String.valueOf(c.id()).equals(query.get("ConcessionId"))).findFirst().orElse(null);
            if (session == null || type == null || concession == null || session.ticket != null) {
                return page(italian, "<p id=\"error\">" + (italian ? "Sessione non valida" : "Invalid session") + "</p>");
            }
            Ticket ticket = new Ticket();
            ticket.id = nextTicketId++;
            ticket.clientId = session.clientId;
            ticket.type = type;
            ticket.concession = concession;
            ticket.purchased = now();
            tickets.put(ticket.id, ticket);
            session.ticket = ticket;
            return page(italian, "<div id=\"confirmTicket\"><div class=\"wrapper\"><div class=\"selected-back\">"
                    + "<div class=\"selected-content\"><h2 id=\"TckLine1\">" + type.name() + "</h2><p>" + concession.name() + "</p></div></div></div>"
                    + "<input type=\"hidden\" id=\"ticketId\" value=\"" + type.code() + "\">"
                    + "<input id=\"numberOfTickets\" value=\"1\" readonly><input id=\"amount\" value=\"" + euros(price(type, concession)) + "\" readonly></div>");
        }
        return page(italian, "<p id=\"error\">Not found</p>");
    }

    private static TicketType find(List<TicketType> types, String id) {
        for (TicketType type : types) {
            if (String.valueOf(type.id()).equals(id)) return type;
        }
        return null;
    }

    private static String page(boolean italian, String content) {
        return "<!DOCTYPE html><html lang=\"" + (italian ? "it" : "en") + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + (italian ? "Biglietti" : "Tickets") + "</title></head><body>"
                + "<header><h1>" + (italian ? "Acquista biglietti" : "Buy tickets") + "</h1></header>" + content
                + "<div id=\"Footer\"></div></body></html>";
    }

    private static String euros(int cents) {
        return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    /** the one date format of the SDK's util.DateParser: UTC, "2024-05-31T22:00:00Z" */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String formatDate(long millis) {
        return dateFormat().format(new Date(millis));
    }

    static long parseDate(String text) {
        try {
            return dateFormat().parse(text).getTime();
        } catch (java.text.ParseException e) {
            throw new Fault(INVALID_PARAMETER_FORMAT, "Invalid date " + text);
        }
    }

    private static Object dateOrNull(Long millis) {
        return millis == null ? JSONObject.NULL : formatDate(millis);
    }

    /** as app.secure.CryptoUtils.sha256Hex: 64 upper-case hex digits of the UTF-8 text */
    static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064X", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** the client reads answers with the platform charset: everything beyond ASCII goes escaped */
    private static String ascii(String json) {
        StringBuilder result = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 128) result.append(c);
            else result.append(String.format("\\u%04x", (int) c));
        }
        return result.toString();
    }

    /**
     * Start by hand, from the project's folder (the salt is res/values/sdk.xml's sdk_hash_salt, the
     * reseller the one the app backend's getConfig hands out):
     * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=sdkserver.SdkServer
     *     -Dexec.args="sdk-test-purchase-salt ticketappy=local-connection-key [PORT]"
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !args[1].contains("=")) {
            System.err.println("usage: SdkServer <hashSalt> <resellerId>=<resellerKey> [port]");
            System.exit(2);
        }
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8443;
        String[] reseller = args[1].split("=", 2);
        new SdkServer(port, "localhost.p12").hashSalt(args[0]).reseller(reseller[0], reseller[1]).start();
        System.out.println("SDK server stand-in on https://localhost:" + port + SERVICE + "/");
        Thread.currentThread().join();
    }
}
