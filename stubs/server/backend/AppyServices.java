/*
 * The "appyservices" API of the app backend stand-in (see BackendServer): accounts, consents, the
 * account's device and its change, the post-login check, Atac credentials and the recycling wallet.
 * One method per action; register() names each action's endpoint (the keys of the "appyservices"
 * API in assets/configuration.local.clear.json). Answers carry the keys the model classes of
 * it.norrezo.android.ticketappy.model.api read.
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Fault;
import backend.BackendState.AtacAccount;
import backend.BackendState.Answer;
import backend.BackendState.ChangeRequest;
import backend.BackendState.Consent;
import backend.BackendState.User;
import backend.BackendState.WalletEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class AppyServices {

    private AppyServices() {
    }

    static void register(BackendServer server) {
        String api = BackendServer.APPYSERVICES;
        server.on(api, "login", AppyServices::login);
        server.on(api, "register", AppyServices::register);
        server.on(api, "recoverPassword", AppyServices::recoverPassword);
        server.on(api, "newConfirmationEmail", AppyServices::newConfirmationEmail);
        server.on(api, "acceptanceRequests", AppyServices::acceptanceRequests);
        server.on(api, "updateAcceptanceRequests", AppyServices::updateAcceptanceRequests);
        server.on(api, "postLogin", AppyServices::postLogin);
        server.on(api, "userData", AppyServices::userData);
        server.on(api, "updateUserMetadata", AppyServices::updateUserMetadata);
        server.on(api, "saveFCMToken", AppyServices::saveFCMToken);
        server.on(api, "logout", AppyServices::logout);
        server.on(api, "userServices", AppyServices::userServices);
        server.on(api, "requestChangeDevice", AppyServices::requestChangeDevice);
        server.on(api, "permitChangeDevice", AppyServices::permitChangeDevice);
        server.on(api, "clearChangeDevice", AppyServices::clearChangeDevice);
        server.on(api, "requestAtacCredentials", AppyServices::requestAtacCredentials);
        server.on(api, "newAtacPassword", AppyServices::newAtacPassword);
        server.on(api, "requestAlternativeAtacPassword", AppyServices::requestAlternativeAtacPassword);
        server.on(api, "confirmAtacPassword", AppyServices::confirmAtacPassword);
        server.on(api, "getAtacWalletBalance", AppyServices::getAtacWalletBalance);
        server.on(api, "getAtacWalletTransactions", AppyServices::getAtacWalletTransactions);
    }

    /**
     * E-mail and password, or a Facebook token with its profile id, or an Apple authorization code
     * (the sign-in stand-in's code names its Apple account). U001: no such account (for Apple the
     * answer carries apple_id, apple_token, e-mail and names to register with), U002: wrong
     * password, U003: e-mail not confirmed.
     */
    static JSONObject login(Call call) throws Fault, JSONException {
        BackendState state = call.state;
        User user;
        if (call.param("facebook_token") != null) {
            user = state.userBySocialId(call.required("facebook_id"), null);
            if (user == null) throw new Fault("U001", "No account is linked to this Facebook profile");
        } else if (call.param("apple_auth_code") != null) {
            String code = call.param("apple_auth_code");
            user = state.userBySocialId(null, code);
            if (user == null) {
                String appleToken = state.secret();
                state.appleTokens.put(appleToken, code);
                throw new Fault("U001", "No account is linked to this Apple ID", new JSONObject()
                        .put("apple_id", code).put("apple_token", appleToken).put("email", state.appleEmails.get(code))
                        .put("name", call.param("name")).put("surname", call.param("surname")));
            }
        } else {
            user = state.userByEmail(call.required("email"));
            if (user == null) throw new Fault("U001", "No account with this e-mail address");
            if (!call.required("password").equals(user.password)) throw new Fault("U002", "Wrong password");
        }
        if (!user.confirmed) throw new Fault("U003", "Please confirm your e-mail address first");
        return call.ok().put("token", state.openSession(user, call.device())).put("user", user(user));
    }

    /**
     * R001: registered. With Facebook or Apple data the account is confirmed and logged in at once
     * (token); otherwise a confirmation e-mail is sent. R002: e-mail already registered, R003: a
     * field missing or wrong, R004: a required consent not given, R005: Apple data expired.
     */
    static JSONObject register(Call call) throws Fault, JSONException {
        BackendState state = call.state;
        String name = call.required("name"), surname = call.required("surname"), email = call.required("email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fault("R003", "Please enter a valid e-mail address");
        if (state.userByEmail(email) != null) throw new Fault("R002", "This e-mail address is already registered");
        for (Consent consent : state.consents) {
            if (consent.required && !"1".equals(call.param("user_acceptance_requests[" + consent.id + "]"))) {
                throw new Fault("R004", "Please accept: " + consent.title);
            }
        }
        String facebookId = call.param("facebook_id"), appleId = call.param("apple_id"), password = null;
        if (facebookId != null) {
            call.required("facebook_token");
        } else if (appleId != null) {
            if (!appleId.equals(state.appleTokens.remove(String.valueOf(call.param("apple_token"))))) {
                throw new Fault("R005", "Sign in with Apple again");
            }
        } else {
            password = call.required("password");
        }
        User user = state.newUser(name, surname, email);
        user.password = password;
        user.facebookId = facebookId;
        user.appleId = appleId;
        saveAnswers(call, user);
        JSONObject answer = call.ok().put("code", "R001").put("message", "Registration completed");
        if (facebookId != null || appleId != null) {
            user.confirmed = true;
            return answer.put("token", state.openSession(user, call.device())).put("user", user(user));
        }
        String token = state.secret();
        state.confirmTokens.put(token, user.id);
        state.mail(user.email, "Confirm your account", BackendServer.BASE + "appyservices-web/user/confirm?token=" + token);
        return answer;
    }

    /** R011: no account with this e-mail; otherwise a link to choose a new password is sent */
    static JSONObject recoverPassword(Call call) throws Fault, JSONException {
        User user = call.state.userByEmail(call.required("email"));
        if (user == null) throw new Fault("R011", "No account with this e-mail address");
        String token = call.state.secret();
        call.state.resetTokens.put(token, user.id);
        call.state.mail(user.email, "Choose a new password", BackendServer.BASE + "appyservices-web/user/reset?token=" + token);
        return call.ok().put("message", "We sent you an e-mail to choose a new password");
    }

    static JSONObject newConfirmationEmail(Call call) throws Fault, JSONException {
        User user = call.state.userByEmail(call.required("email"));
        if (user == null) throw new Fault("U001", "No account with this e-mail address");
        if (user.confirmed) throw new Fault("U005", "This account is already confirmed");
        String token = call.state.secret();
        call.state.confirmTokens.put(token, user.id);
        call.state.mail(user.email, "Confirm your account", BackendServer.BASE + "appyservices-web/user/confirm?token=" + token);
        return call.ok().put("message", "We sent you a new confirmation e-mail");
    }

    static JSONObject userData(Call call) throws Fault, JSONException {
        return call.ok().put("user", user(call.user()));
    }

    /** user_meta[name]=value pairs are stored in the account's metadata */
    static JSONObject updateUserMetadata(Call call) throws Fault, JSONException {
        User user = call.user();
        int count = 0;
        for (Map.Entry<String, String> param : call.params.entrySet()) {
            if (param.getKey().startsWith("user_meta[") && param.getKey().endsWith("]")) {
                user.metadata.put(param.getKey().substring(10, param.getKey().length() - 1), param.getValue().trim());
                count++;
            }
        }
        if (count == 0) throw new Fault("E001", "Missing parameter user_meta");
        return call.ok();
    }

    static JSONObject saveFCMToken(Call call) throws Fault, JSONException {
        call.user().fcmToken = call.required("token");
        return call.ok();
    }

    static JSONObject logout(Call call) throws Fault, JSONException {
        User user = call.user();
        call.state.sessions.get(call.headers.getFirst("XAO-TOKEN")).revoked = true;
        user.fcmToken = null;
        return call.ok();
    }

    /**
     * the services that hold the account's data: "atac", the accounts service that keeps every
     * account (its one caller, DeleteUserFragment, reads ["atac"] and ["atac","ticketappy"] as an
     * ordinary account), and "ticketappy" once the account has tickets or purchases here
     */
    static JSONObject userServices(Call call) throws Fault, JSONException {
        User user = call.user();
        JSONArray services = new JSONArray().put("atac");
        if (call.state.tickets.stream().anyMatch(ticket -> ticket.userId.equals(user.id))
                || call.state.purchases.values().stream().anyMatch(purchase -> purchase.userId.equals(user.id))) {
            services.put("ticketappy");
        }
        return call.ok().put("services", services);
    }

    static JSONObject user(User user) throws JSONException {
        return new JSONObject().put("id", user.id).put("name", user.name).put("surname", user.surname)
                .put("email", user.email).put("is_private_email", user.email.endsWith("privaterelay.appleid.com"))
                .put("metadata", new JSONObject(user.metadata));
    }

    static JSONObject acceptanceRequests(Call call) throws JSONException {
        return call.ok().put("acceptance_requests", consents(call.state, call.userOrNull()));
    }

    /** user_acceptance_requests[id]=1|0 for the consents given; A001: a required one refused */
    static JSONObject updateAcceptanceRequests(Call call) throws Fault, JSONException {
        User user = call.user();
        for (Consent consent : call.state.consents) {
            if (consent.required && "0".equals(call.param("user_acceptance_requests[" + consent.id + "]"))) {
                throw new Fault("A001", "This consent is required: " + consent.title);
            }
        }
        saveAnswers(call, user);
        return call.ok().put("acceptance_requests", consents(call.state, user));
    }

    private static void saveAnswers(Call call, User user) {
        for (Consent consent : call.state.consents) {
            String value = call.param("user_acceptance_requests[" + consent.id + "]");
            if (value != null) user.answers.put(consent.id, new Answer("1".equals(value) ? 1 : 0, call.state.now(), consent.version));
        }
    }

    /** the consents, with the user's answers; ask: not answered since its current version */
    static JSONArray consents(BackendState state, User user) throws JSONException {
        JSONArray result = new JSONArray();
        for (Consent consent : state.consents) {
            JSONArray values = new JSONArray().put(new JSONObject().put("text", "Accept").put("value", 1).put("default", consent.acceptByDefault));
            if (!consent.required) values.put(new JSONObject().put("text", "Decline").put("value", 0).put("default", !consent.acceptByDefault));
            JSONObject item = new JSONObject().put("id", consent.id).put("title", consent.title).put("text", consent.text)
                    .put("values", values).put("link", consent.link).put("order", consent.id).put("version", consent.version)
                    .put("XaoAppId", "ticketappy");
            if (user != null) {
                Answer answer = user.answers.get(consent.id);
                if (answer != null) {
                    item.put("saved_response", new JSONObject().put("value", answer.value())
                            .put("date", BackendState.date(answer.date())).put("version", answer.version()));
                }
                item.put("ask", answer == null || answer.version() < consent.version);
            }
            result.put(item);
        }
        return result;
    }

    /**
     * The check after each start. On the account's device: user_data {user_id, device_id}, with
     * the change request of another device if one is pending. On another device: the change
     * request it made, or "permitted" (it may ask to become the account's device), or C002 when it
     * was replaced or another device's change is under way. current_timestamp: the server clock;
     * locked_until: the end of a lock after a device change.
     */
    static JSONObject postLogin(Call call) throws Fault, JSONException {
        BackendState state = call.state;
        User user = call.user();
        String device = call.device();
        if (device == null) throw new Fault("E001", "Missing parameter device_id");
        if (user.device == null) user.device = device;
        ChangeRequest change = state.change(user);
        JSONObject answer = call.ok().put("current_timestamp", state.now() / 1000);
        if (user.lockedUntil > 0) answer.put("locked_until", user.lockedUntil / 1000);
        if (user.device.equals(device)) {
            answer.put("user_data", new JSONObject().put("user_id", user.id).put("device_id", user.device));
            if (change != null) answer.put("change_device", change(state, change));
        } else if (change != null && change.device.equals(device)) {
            answer.put("change_device", change(state, change));
        } else if (change != null || user.replacedDevices.contains(device)) {
            throw new Fault("C002", "Your account is in use on another device");
        } else {
            answer.put("change_device", "permitted");
        }
        return answer;
    }

    /**
     * A device other than the account's asks to take its place; the code is shown on both devices
     * (method "device") or e-mailed with a link that approves it (method "email"). C001: this is
     * the account's device already, C002: another device's request is pending.
     */
    static JSONObject requestChangeDevice(Call call) throws Fault, JSONException {
        BackendState state = call.state;
        User user = call.user();
        String device = call.device(), method = call.required("method");
        if (device == null) throw new Fault("E001", "Missing parameter device_id");
        if (!method.equals("device") && !method.equals("email")) throw new Fault("E002", "Unknown method " + method);
        if (device.equals(user.device)) throw new Fault("C001", "This device is already your account's device");
        ChangeRequest change = state.change(user);
        if (change != null && !change.device.equals(device)) throw new Fault("C002", "Another device change is pending");
        if (change == null || !change.method.equals(method)) {
            change = new ChangeRequest(device, method, state.digits(6), state.now());
            user.change = change;
            if (method.equals("email")) {
                state.mail(user.email, "Your new device, code " + change.code, BackendServer.BASE
                        + "appyservices-web/changeDevice?user=" + user.id + "&code=" + change.code);
            }
        }
        return call.ok().put("change_device", change(state, change));
    }

    /** the account's device approves the pending request: C003 from another device, C004 with none */
    static JSONObject permitChangeDevice(Call call) throws Fault, JSONException {
        User user = call.user();
        ChangeRequest change = call.state.change(user);
        if (change == null || !change.status.equals("pending")) throw new Fault("C004", "No device change to approve");
        if (!user.device.equals(call.device())) throw new Fault("C003", "Only your account's device can approve the change");
        call.state.permit(user, change);
        return call.ok().put("change_device", change(call.state, change));
    }

    /** ends the change request (approved, declined or given up) */
    static JSONObject clearChangeDevice(Call call) throws Fault, JSONException {
        call.user().change = null;
        return call.ok();
    }

    static JSONObject change(BackendState state, ChangeRequest change) throws JSONException {
        return new JSONObject().put("status", change.status).put("timestamp", change.timestamp / 1000)
                .put("timeout", state.changeDeviceTimeout).put("device_id", change.device)
                .put("method", change.method).put("code", change.code);
    }

    /** the account's Atac SDK credentials, made on first request; C002 while a device change is pending */
    static JSONObject requestAtacCredentials(Call call) throws Fault, JSONException {
        User user = call.user();
        ChangeRequest change = call.state.change(user);
        if (change != null && change.status.equals("pending")) throw new Fault("C002", "A device change is pending");
        if (user.atac == null) {
            user.atac = new AtacAccount(user.email, user.name, user.surname, call.state.secret().substring(0, 12));
        }
        return call.ok().put("credentials", credentials(user.atac));
    }

    /** a new password for the SDK login with a new device; it replaces the old one once confirmed */
    static JSONObject newAtacPassword(Call call) throws Fault, JSONException {
        AtacAccount atac = atac(call.user());
        atac.pending = call.state.secret().substring(0, 12);
        return call.ok().put("credentials", credentials(atac)).put("new_password", atac.pending);
    }

    /** after a failed SDK login with one password, the other one (current or not yet confirmed) */
    static JSONObject requestAlternativeAtacPassword(Call call) throws Fault, JSONException {
        AtacAccount atac = atac(call.user());
        String password = call.required("password");
        String other = atac.pending == null ? null : password.equals(atac.password) ? atac.pending
                : password.equals(atac.pending) ? atac.password : null;
        if (other == null) throw new Fault("A003", "No other password");
        return call.ok().put("credentials", credentials(atac)).put("new_password", other);
    }

    static JSONObject confirmAtacPassword(Call call) throws Fault, JSONException {
        AtacAccount atac = atac(call.user());
        String password = call.required("new_password");
        if (password.equals(atac.pending)) {
            atac.password = password;
            atac.pending = null;
        } else if (!password.equals(atac.password)) {
            throw new Fault("A003", "This password was not handed out");
        }
        return call.ok();
    }

    private static AtacAccount atac(User user) throws Fault {
        if (user.atac == null) throw new Fault("A002", "No Atac credentials yet");
        return user.atac;
    }

    static JSONObject credentials(AtacAccount atac) throws JSONException {
        return new JSONObject().put("name", atac.name).put("surname", atac.surname).put("password", atac.password).put("email", atac.email);
    }

    static JSONObject getAtacWalletBalance(Call call) throws Fault, JSONException {
        User user = call.user();
        return call.ok().put("user_id", user.id)
                .put("result", new JSONObject().put("balance", amount(call.state.balance(user))).put("wallet", "Coripet"));
    }

    /** newest first; a credit is "expired" after its expiration date */
    static JSONObject getAtacWalletTransactions(Call call) throws Fault, JSONException {
        User user = call.user();
        List<WalletEntry> entries = new ArrayList<>(user.wallet);
        entries.sort((a, b) -> Long.compare(b.created, a.created));
        JSONArray results = new JSONArray();
        for (WalletEntry entry : entries) {
            boolean credit = entry.type.equals("credit");
            results.put(new JSONObject().put("id", entry.id).put("type", entry.type).put("amount", amount(entry.amount))
                    .put("creation_date", BackendState.date(entry.created))
                    .put("expiration_date", credit ? BackendState.date(entry.expires) : null)
                    .put("status", !credit ? "completed" : entry.expires <= call.state.now() ? "expired" : "valid")
                    .put("description", entry.description));
        }
        return call.ok().put("balance", amount(call.state.balance(user))).put("results", results);
    }

    static String amount(double euros) {
        return String.format(Locale.US, "%.2f", euros);
    }
}
