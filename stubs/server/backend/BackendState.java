/*
 * The memory of the app backend stand-in (see BackendServer): cities and their ticket catalogues,
 * consents, accounts with their device, sessions, change-device requests, Atac credentials and
 * recycling wallet, purchases and the tickets they issue, and the e-mails the server "sends" (kept
 * in an outbox). Tests reach it through BackendServer.state to seed or move it (confirm a user,
 * settle a payment, credit a wallet, move the server clock).
 */
package backend;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BackendState {

    /** milliseconds the server clock runs ahead of this machine's */
    public long clockOffset;
    /** how long an account stays locked after a permitted device change (0: not locked) */
    public long deviceChangeLockout;
    /** seconds a change-device request stays pending */
    public int changeDeviceTimeout = 300;
    /** the Atac SDK settings getConfig hands out: the SDK server stand-in must know this reseller */
    public String atacResellerId = "ticketappy", atacConnectionKey = "local-connection-key";
    public boolean lineC = true;
    public String lineCMessage = "Line C: validate your ticket at the turnstile before boarding.";
    boolean printMails;
    /** while set, every call is answered 503, as by a server out of reach */
    public volatile boolean unreachable;

    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    record City(String id, String name, String service, String apiController, int invoice) {}

    /** a ticket the backend sells for a city: minutes of validity, price in euros */
    record PassType(String id, String parentId, String categoryId, String categoryDescription, String name,
                    String description, String price, String type, int maxPurchasable, int minutes, String extraFields) {}

    /** an Atac ticket type: the same catalogue the SDK server stand-in (sdkserver.SdkServer) sells, price in cents */
    record AtacType(int code, String name, String description, int minutes, int period, boolean personalized,
                    boolean singleRide, int price, int maxPurchasable) {}

    /** a consent asked at registration; one with a single value is required */
    static final class Consent {
        final int id;
        final String title, text, link;
        final boolean required, acceptByDefault;
        int version = 1;

        Consent(int id, String title, String text, String link, boolean required, boolean acceptByDefault) {
            this.id = id;
            this.title = title;
            this.text = text;
            this.link = link;
            this.required = required;
            this.acceptByDefault = acceptByDefault;
        }
    }

    final List<City> cities = new ArrayList<>(List.of(
            new City("1", "Atac", "Atac", "atac", 0),
            new City("2", "SGM", "SGM", "sgm", 1)));

    final Map<String, List<PassType>> passes = new HashMap<>(Map.of("sgm", new ArrayList<>(List.of(
            new PassType("101", null, "1", "Urban", "90-minute ticket", "One urban ride, valid 90 minutes from purchase",
                    "1.50", "single", 10, 90, null),
            new PassType("102", null, "1", "Urban", "Day ticket", "Unlimited urban rides for 24 hours from purchase",
                    "4.00", "single", 5, 1440, null),
            new PassType("201", null, "2", "Passes", "Monthly pass", "Unlimited rides for 30 days from the day after purchase",
                    "35.00", "subscription", 1, 30 * 1440,
                    "{\"fields\":[{\"name\":\"cod_fiscale\",\"label\":\"Fiscal code\",\"type\":\"text\",\"required\":true}]}")))));

    final List<AtacType> atacTypes = new ArrayList<>(List.of(
            new AtacType(101, "Single ride 100 min", "One journey within 100 minutes", 100, 0, false, true, 150, 10),
            new AtacType(102, "24 hours", "Unlimited travel for 24 hours", 1440, 0, false, false, 700, 10),
            new AtacType(103, "Monthly pass", "Unlimited travel for one month", 0, 100, true, false, 3500, 1)));

    final List<String> trainStations = new ArrayList<>(List.of("Roma Termini", "Roma Tiburtina", "Roma Ostiense",
            "Roma Trastevere", "Roma San Pietro", "Roma Tuscolana"));

    final List<Consent> consents = new ArrayList<>(List.of(
            new Consent(1, "Terms and privacy", "I have read the terms of service and the privacy notice.",
                    BackendServer.BASE + "ticketappy-web/pages/privacy", true, true),
            new Consent(2, "News", "Send me news and offers by e-mail.", null, false, false),
            new Consent(3, "Improvements", "Use my trips to improve the service.", null, false, true)));

    /** an account: its device is the one device it may use; another one must ask to take its place */
    public static final class User {
        public final String id;
        String name, surname, email, password, facebookId, appleId, device, fcmToken;
        boolean confirmed, deleted;
        final Map<String, String> metadata = new LinkedHashMap<>();
        final Map<Integer, Answer> answers = new HashMap<>();
        final Set<String> replacedDevices = new HashSet<>();
        final List<WalletEntry> wallet = new ArrayList<>();
        ChangeRequest change;
        AtacAccount atac;
        long lockedUntil;

        User(String id) {
            this.id = id;
        }
    }

    record Answer(int value, long date, int version) {}

    static final class Session {
        final String userId, device;
        boolean revoked;

        Session(String userId, String device) {
            this.userId = userId;
            this.device = device;
        }
    }

    /** a device that asks to become the account's device, with the code both devices show */
    static final class ChangeRequest {
        final String device, method, code;
        final long timestamp;
        String status = "pending";

        ChangeRequest(String device, String method, String code, long timestamp) {
            this.device = device;
            this.method = method;
            this.code = code;
            this.timestamp = timestamp;
        }
    }

    /** the account's credentials on the Atac SDK; pending is a new password not yet confirmed */
    static final class AtacAccount {
        final String email, name, surname;
        String password, pending;

        AtacAccount(String email, String name, String surname, String password) {
            this.email = email;
            this.name = name;
            this.surname = surname;
            this.password = password;
        }
    }

    /** a recycling credit (left: what purchases have not used yet) or a debit */
    static final class WalletEntry {
        final String id, type, description;
        final double amount;
        final long created, expires;
        double left;

        WalletEntry(String id, String type, double amount, long created, long expires, String description) {
            this.id = id;
            this.type = type;
            this.amount = amount;
            this.created = created;
            this.expires = expires;
            this.description = description;
            this.left = type.equals("credit") ? amount : 0;
        }
    }

    public record Mail(String to, String subject, String link) {}

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> confirmTokens = new HashMap<>(), resetTokens = new HashMap<>();
    /** apple_token handed out with a U001 answer → the Apple ID it may register */
    final Map<String, String> appleTokens = new HashMap<>();
    /** Apple authorization code → the e-mail Apple posted with it to appleReturnURL */
    final Map<String, String> appleEmails = new HashMap<>();
    final List<Mail> outbox = new ArrayList<>();

    static final class Ticket {
        final String id, saleId, userId, controller;
        final PassType type;
        final long purchased, start, end;
        final boolean activated;
        boolean hidden;

        Ticket(String id, String saleId, String userId, String controller, PassType type, long purchased, long start, boolean activated) {
            this.id = id;
            this.saleId = saleId;
            this.userId = userId;
            this.controller = controller;
            this.type = type;
            this.purchased = purchased;
            this.start = start;
            this.end = start + type.minutes() * 60_000L;
            this.activated = activated;
        }

        String status(long now) {
            return now < start ? "inactive" : now < end ? "active" : "expired";
        }
    }

    /** a purchase waiting for its card or Satispay payment (status pending, accepted, canceled) */
    static final class Purchase {
        final String item, userId, controller, method, paymentId, name;
        final long orderCode;
        final PassType type;
        final int quantity;
        final double amount, wallet;
        final String invoiceData;
        String status = "pending";

        Purchase(String item, long orderCode, String userId, String controller, String method, String paymentId,
                 PassType type, String name, int quantity, double amount, double wallet, String invoiceData) {
            this.item = item;
            this.orderCode = orderCode;
            this.userId = userId;
            this.controller = controller;
            this.method = method;
            this.paymentId = paymentId;
            this.type = type;
            this.name = name;
            this.quantity = quantity;
            this.amount = amount;
            this.wallet = wallet;
            this.invoiceData = invoiceData;
        }
    }

    final List<Ticket> tickets = new ArrayList<>();
    final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;

    String nextId() {
        return String.valueOf(nextId++);
    }

    String secret() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    String digits(int count) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < count; i++) result.append(random.nextInt(10));
        return result.toString();
    }

    User userByEmail(String email) {
        for (User user : users.values()) {
            if (!user.deleted && user.email.equalsIgnoreCase(email.trim())) return user;
        }
        return null;
    }

    User userBySocialId(String facebookId, String appleId) {
        for (User user : users.values()) {
            if (!user.deleted && ((facebookId != null && facebookId.equals(user.facebookId))
                    || (appleId != null && appleId.equals(user.appleId)))) return user;
        }
        return null;
    }

    User newUser(String name, String surname, String email) {
        User user = new User(nextId());
        user.name = name;
        user.surname = surname;
        user.email = email.trim();
        users.put(user.id, user);
        return user;
    }

    /** a new session token; the first device an account logs in with becomes its device */
    String openSession(User user, String device) {
        if (user.device == null) user.device = device;
        String token = secret();
        sessions.put(token, new Session(user.id, device));
        return token;
    }

    User userOfToken(String token) throws BackendServer.Fault {
        Session session = token == null ? null : sessions.get(token);
        if (session == null) throw new BackendServer.Fault("U008", "You are not logged in");
        User user = users.get(session.userId);
        if (session.revoked || user.deleted) throw new BackendServer.Fault("U007", "Your session has expired, please log in again");
        return user;
    }

    void revokeSessions(User user) {
        for (Session session : sessions.values()) {
            if (session.userId.equals(user.id)) session.revoked = true;
        }
    }

    Mail mail(String to, String subject, String link) {
        Mail mail = new Mail(to, subject, link);
        outbox.add(mail);
        if (printMails) System.out.println("mail to " + to + ": " + subject + " " + link);
        return mail;
    }

    /** the account's change request while it lasts: a pending one ends after changeDeviceTimeout */
    ChangeRequest change(User user) {
        ChangeRequest change = user.change;
        if (change != null && change.status.equals("pending") && now() > change.timestamp + changeDeviceTimeout * 1000L) {
            user.change = null;
        }
        return user.change;
    }

    /** the requesting device becomes the account's device; the old one is logged out by postLogin (C002) */
    void permit(User user, ChangeRequest change) {
        change.status = "ok";
        if (user.device != null) user.replacedDevices.add(user.device);
        user.device = change.device;
        if (deviceChangeLockout > 0) user.lockedUntil = now() + deviceChangeLockout;
    }

    /** recycling credits not expired, less what purchases used (the earliest expiring first) */
    double balance(User user) {
        double balance = 0;
        for (WalletEntry entry : user.wallet) {
            if (entry.type.equals("credit") && entry.expires > now()) balance += entry.left;
        }
        return Math.round(balance * 100) / 100.0;
    }

    void debit(User user, double amount, String description) {
        double rest = amount;
        List<WalletEntry> credits = new ArrayList<>(user.wallet);
        credits.sort(Comparator.comparingLong(entry -> entry.expires));
        for (WalletEntry entry : credits) {
            if (rest <= 0) break;
            if (!entry.type.equals("credit") || entry.expires <= now()) continue;
            double used = Math.min(rest, entry.left);
            entry.left -= used;
            rest -= used;
        }
        user.wallet.add(new WalletEntry(nextId(), "debit", amount, now(), 0, description));
    }

    /** the payment's outcome: an accepted one uses the wallet part and issues the tickets bought */
    void settle(Purchase purchase, boolean accepted) {
        if (!purchase.status.equals("pending")) return;
        purchase.status = accepted ? "accepted" : "canceled";
        if (!accepted) return;
        User user = users.get(purchase.userId);
        if (purchase.wallet > 0) debit(user, purchase.wallet, purchase.name);
        if (purchase.type == null) return;
        long now = now();
        for (int i = 0; i < purchase.quantity; i++) {
            // a subscription starts the day after its purchase; other tickets when bought
            boolean subscription = purchase.type.type().equals("subscription");
            long start = now;
            if (subscription) {
                Calendar midnight = Calendar.getInstance();
                midnight.setTimeInMillis(now);
                midnight.add(Calendar.DAY_OF_MONTH, 1);
                midnight.set(Calendar.HOUR_OF_DAY, 0);
                midnight.set(Calendar.MINUTE, 0);
                midnight.set(Calendar.SECOND, 0);
                midnight.set(Calendar.MILLISECOND, 0);
                start = midnight.getTimeInMillis();
            }
            tickets.add(new Ticket(nextId(), purchase.item, user.id, purchase.controller, purchase.type, now, start, !subscription));
        }
    }

    /** a confirmed account, as one registered and confirmed by e-mail */
    public synchronized User addUser(String name, String surname, String email, String password) {
        User user = newUser(name, surname, email);
        user.password = password;
        user.confirmed = true;
        for (Consent consent : consents) user.answers.put(consent.id, new Answer(1, now(), consent.version));
        return user;
    }

    /** the push token the app last saved for the account (saveFCMToken), or null */
    public synchronized String fcmToken(String email) {
        return userByEmail(email).fcmToken;
    }

    /** what following the confirmation link does */
    public synchronized void confirm(String email) {
        userByEmail(email).confirmed = true;
    }

    /** the last e-mail sent to an address, or null */
    public synchronized Mail lastMail(String email) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).to().equalsIgnoreCase(email)) return outbox.get(i);
        }
        return null;
    }

    /** what a recycling machine does with the user's barcode: a credit that expires after some days */
    public synchronized void creditWallet(String email, double amount, int days, String description) {
        User user = userByEmail(email);
        user.wallet.add(new WalletEntry(nextId(), "credit", amount, now(), now() + days * 86_400_000L, description));
    }

    /** the invoice_data a purchase (purchased_item) was sent with, or null */
    public synchronized String invoiceData(String item) {
        Purchase purchase = purchases.get(item);
        return purchase == null ? null : purchase.invoiceData;
    }

    /** what the card page or the Satispay app does: accepts or cancels the payment (purchased_item or payment_id) */
    public synchronized boolean settlePayment(String itemOrPaymentId, boolean accepted) {
        for (Purchase purchase : purchases.values()) {
            if (purchase.item.equals(itemOrPaymentId) || itemOrPaymentId.equals(purchase.paymentId)) {
                settle(purchase, accepted);
                return true;
            }
        }
        return false;
    }

    /** what a settled purchase of one ticket of the city's type does, its validity starting at start (millis, server time) */
    public synchronized void issueTicket(String email, String controller, String typeId, long start) {
        for (PassType type : passes.get(controller)) {
            if (type.id().equals(typeId)) tickets.add(new Ticket(nextId(), nextId(), userByEmail(email).id, controller, type, Math.min(now(), start), start, start <= now()));
        }
    }

    /** a new version of a consent, which every account is asked again (Config's ask) */
    public synchronized void newConsentVersion(int id) {
        for (Consent consent : consents) {
            if (consent.id == id) consent.version++;
        }
    }
}
