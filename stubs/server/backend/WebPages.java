/*
 * The web pages of the app backend stand-in (see BackendServer), under /ticketappy-web/ and
 * /appyservices-web/: the shop BuyTicketWebViewFragment reads (ids contentDiv, confirmTicket,
 * amount, numberOfTickets, ticketId, ticketParentId, TckLine1), the card checkout with its success
 * (?t=) and error (#vivawallet-error) pages PaymentWebViewFragment watches, a 3-D Secure page with
 * the PaRes VerifiedByWebViewFragment reads, a page standing in for the Satispay app, information
 * pages for the drawer's web sections, Sign in with Apple's return address, and the links of the
 * e-mails (confirm the account, new password, approve a new device). Plain HTML, no scripts.
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendState.ChangeRequest;
import backend.BackendState.PassType;
import backend.BackendState.Purchase;
import backend.BackendState.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

final class WebPages {

    /** an HTML page, or a redirect to location */
    record Page(int status, String html, String location) {
        static Page html(String title, String body) {
            return new Page(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                    + "content=\"width=device-width\"><title>" + escape(title) + "</title></head><body>" + body + "</body></html>", null);
        }

        static Page redirect(String location) {
            return new Page(303, "", location);
        }
    }

    private WebPages() {
    }

    /** call.action holds the page's path after the API prefix */
    static Page page(Call call) throws JSONException {
        String path = call.action;
        boolean post = call.method.equals("POST");
        if (call.api.equals(BackendServer.TICKETAPPY_WEB)) {
            if (path.equals("shop")) return shop(call);
            if (path.equals("web/vivawallet/checkout")) return post ? pay(call) : checkout(call);
            if (path.equals("web/vivawallet/success")) {
                return Page.html("Payment completed", "<h1>Payment completed</h1><p>Transaction " + escape(call.param("t"))
                        + "</p><a href=\"ticketappy://process-creditcard-payment?t=" + escape(call.param("t")) + "\">Back to the app</a>");
            }
            if (path.equals("web/vivawallet/error")) {
                return Page.html("Payment failed", "<h1>Payment failed</h1><div id=\"vivawallet-error\">"
                        + escape(call.param("reason")) + "</div><a href=\"ticketappy://creditcard-payment-failed\">Back to the app</a>");
            }
            if (path.equals("web/vivawallet/3ds")) return secure(call);
            if (path.equals("web/satispay")) return satispay(call);
            if (path.startsWith("pages/")) return info(path.substring(6));
        } else {
            if (path.equals("apple/return")) return appleReturn(call);
            if (path.equals("user/confirm")) return confirm(call);
            if (path.equals("user/reset")) return reset(call);
            if (path.equals("changeDevice")) return approveDevice(call);
        }
        return new Page(404, "not found", null);
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String euros(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    /**
     * shop?city=ID&lang=it|en[&category_id=C]: the list (contentDiv, one article a ticket); with
     * &ticket=PASS[&quantity=N]: the confirm page whose fields the app reads. The quantity links
     * recompute the amount.
     */
    private static Page shop(Call call) {
        String controller = null;
        for (BackendState.City city : call.state.cities) {
            if (city.id().equals(call.param("city"))) controller = city.apiController();
        }
        List<PassType> passes = call.state.passes.getOrDefault(controller, List.of());
        String base = "shop?city=" + escape(call.param("city")) + "&amp;lang=" + escape(call.param("lang"));
        String ticket = call.param("ticket");
        StringBuilder body = new StringBuilder("<header><h1>Tickets</h1></header>");
        if (ticket == null) {
            body.append("<div id=\"contentDiv\">");
            for (PassType pass : passes) {
                if (call.param("category_id") != null && !call.param("category_id").equals(pass.categoryId())) continue;
                body.append("<article><a href=\"").append(base).append("&amp;ticket=").append(pass.id())
                        .append("\"><div class=\"post-content\"><h2>").append(escape(pass.name())).append("</h2><p>€")
                        .append(pass.price()).append("</p></div></a></article>");
            }
            body.append("</div>");
        } else {
            PassType chosen = null;
            for (PassType pass : passes) {
                if (pass.id().equals(ticket)) chosen = pass;
            }
            if (chosen == null) return new Page(404, "no such ticket", null);
            int quantity = Math.max(1, Math.min(chosen.maxPurchasable(), Integer.parseInt(call.params.getOrDefault("quantity", "1"))));
            String link = base + "&amp;ticket=" + chosen.id() + "&amp;quantity=";
            body.append("<div class=\"wrapper\"><div id=\"confirmTicket\"><div class=\"selected-back\"></div><div class=\"selected-content\">")
                    .append("<h2 id=\"TckLine1\">").append(escape(chosen.name())).append("&nbsp;€").append(chosen.price()).append("</h2>")
                    .append("<p>").append(escape(chosen.description())).append("</p>")
                    .append("<input type=\"hidden\" id=\"ticketId\" value=\"").append(chosen.id()).append("\">")
                    .append("<input type=\"hidden\" id=\"ticketParentId\" value=\"").append(chosen.parentId() == null ? "" : chosen.parentId()).append("\">")
                    .append("<a id=\"decrease\" href=\"").append(link).append(Math.max(1, quantity - 1)).append("\"><h2>-</h2></a>")
                    .append("<input id=\"numberOfTickets\" readonly value=\"").append(quantity).append("\">")
                    .append("<a id=\"increase\" href=\"").append(link).append(Math.min(chosen.maxPurchasable(), quantity + 1)).append("\"><h2>+</h2></a>")
                    .append("<input id=\"amount\" readonly value=\"").append(euros(Double.parseDouble(chosen.price()) * quantity)).append("\">")
                    .append("</div></div></div>");
        }
        body.append("<div id=\"Footer\">").append(escape(call.param("lang"))).append("</div>");
        return Page.html("Tickets", body.toString());
    }

    private static Purchase purchase(Call call) {
        for (Purchase purchase : call.state.purchases.values()) {
            if (String.valueOf(purchase.orderCode).equals(call.param("order")) || (purchase.paymentId != null && purchase.paymentId.equals(call.param("payment_id")))) {
                return purchase;
            }
        }
        return null;
    }

    /** the card checkout: pay or cancel; a settled order shows its outcome */
    private static Page checkout(Call call) {
        Purchase purchase = purchase(call);
        if (purchase == null) return new Page(404, "no such order", null);
        if (!purchase.status.equals("pending")) return Page.html("Order", "<h1>Order " + purchase.orderCode + ": " + purchase.status + "</h1>");
        String form = "<form method=\"post\" action=\"checkout?order=" + purchase.orderCode + "\">";
        return Page.html("Card payment", "<h1>" + escape(purchase.name) + " × " + purchase.quantity + "</h1><p>To pay: €"
                + euros(purchase.amount - purchase.wallet) + "</p>" + form + "<input name=\"card\" placeholder=\"Card number\">"
                + "<button name=\"action\" value=\"pay\">Pay</button></form>" + form
                + "<button name=\"action\" value=\"cancel\">Cancel</button></form>");
    }

    private static Page pay(Call call) {
        Purchase purchase = purchase(call);
        if (purchase == null || !purchase.status.equals("pending")) return new Page(404, "no such order", null);
        boolean paid = "pay".equals(call.param("action"));
        call.state.settle(purchase, paid);
        if (paid) return Page.redirect("success?t=" + URLEncoder.encode(purchase.item + "-" + purchase.orderCode, StandardCharsets.UTF_8));
        return Page.redirect("error?reason=" + URLEncoder.encode("Payment canceled", StandardCharsets.UTF_8));
    }

    /** 3-D Secure: the bank's frame, then (POST) the return page holding the PaRes of the order */
    private static Page secure(Call call) {
        Purchase purchase = purchase(call);
        if (purchase == null) return new Page(404, "no such order", null);
        if (call.method.equals("POST")) {
            // The PaRes built here is only the Base64 of plain text naming the order and a "Y"
            // result. It carries no signature, unlike a real 3-D Secure PaRes, which is a signed
            // message from the card issuer's access control server.
            String paRes = Base64.getEncoder().encodeToString(("order=" + purchase.orderCode + ";result=Y").getBytes(StandardCharsets.UTF_8));
            return Page.html("Verified", "<div id=\"verified-by-return-url\">Verified</div><form><input type=\"hidden\" name=\"PaRes\" value=\""
                    + paRes + "\"></form>");
        }
        return Page.html("Verify", "<iframe id=\"authFrame\" srcdoc=\"Order " + purchase.orderCode + "\"></iframe>"
                + "<form method=\"post\" action=\"3ds?order=" + purchase.orderCode + "\"><button>Confirm</button></form>");
    }

    /** stands in for the Satispay app, which accepts or declines the payment_id */
    private static Page satispay(Call call) {
        Purchase purchase = purchase(call);
        if (purchase == null) return new Page(404, "no such payment", null);
        if (call.method.equals("POST")) call.state.settle(purchase, "accept".equals(call.param("action")));
        if (!purchase.status.equals("pending")) return Page.html("Satispay", "<h1>Payment " + purchase.status + "</h1>");
        String form = "<form method=\"post\" action=\"satispay?payment_id=" + purchase.paymentId + "\">";
        return Page.html("Satispay", "<h1>€" + euros(purchase.amount - purchase.wallet) + " to " + escape(purchase.name) + "</h1>"
                + form + "<button name=\"action\" value=\"accept\">Pay</button></form>"
                + form + "<button name=\"action\" value=\"decline\">Decline</button></form>");
    }

    /** the drawer's web pages: "info" holds the link kinds WebViewFragment handles */
    private static Page info(String name) {
        String base = BackendServer.BASE + "ticketappy-web/pages/";
        switch (name) {
            case "info":
                return Page.html("Information", "<h1>Information</h1><ul>"
                        + "<li><a href=\"webview://localhost:" + BackendServer.PORT + "/ticketappy-web/pages/app\">About the app</a></li>"
                        + "<li><a href=\"share.url:" + base + "app\">Share this page</a></li>"
                        + "<li><a href=\"share.app.url://app\">Tell a friend</a></li>"
                        + "<li><a href=\"mailto:support@company.example\">Write to us</a></li>"
                        + "<li><a href=\"browser.url." + base + "privacy\">Privacy in the browser</a></li>"
                        + "<li><a href=\"app://contact-us\">Contact us</a></li>"
                        + "<li><a href=\"" + base + "privacy\">Privacy</a></li></ul>");
            case "app":
                return Page.html("TicketAppy", "<h1>TicketAppy</h1><p>Buy bus and metro tickets from your phone.</p>");
            case "privacy":
                return Page.html("Privacy", "<h1>Privacy notice</h1><p>We keep your account data to sell you tickets.</p>");
            default:
                return new Page(404, "not found", null);
        }
    }

    /**
     * Sign in with Apple posts code, state and (first time only) user {name, email} here; the
     * answer sends the browser back to this address with the code, the names appended after the
     * markers the app reads (".APPLEUSERFIRSTNAME.", ".APPLEUSERLASTNAME.").
     */
    private static Page appleReturn(Call call) throws JSONException {
        String code = call.param("code");
        if (code == null) return new Page(400, "missing code", null);
        if (!call.method.equals("POST")) return Page.html("Apple", "<p>Signed in with Apple.</p>");
        String withNames = code;
        if (call.param("user") != null) {
            JSONObject user = new JSONObject(call.param("user"));
            JSONObject name = user.optJSONObject("name");
            if (user.optString("email", "").length() > 0) call.state.appleEmails.put(code, user.getString("email"));
            if (name != null) {
                withNames += ".APPLEUSERFIRSTNAME." + name.optString("firstName") + ".APPLEUSERLASTNAME." + name.optString("lastName");
            }
        }
        return Page.redirect("return?code=" + URLEncoder.encode(withNames, StandardCharsets.UTF_8)
                + "&state=" + URLEncoder.encode(String.valueOf(call.param("state")), StandardCharsets.UTF_8));
    }

    private static Page confirm(Call call) {
        String id = call.state.confirmTokens.remove(String.valueOf(call.param("token")));
        if (id == null) return Page.html("Confirmation", "<h1>This link is no longer valid</h1>");
        call.state.users.get(id).confirmed = true;
        return Page.html("Confirmation", "<h1>Your account is confirmed</h1><a href=\"ticketappy://login\">Log in</a>");
    }

    /** the new-password form, and (POST) the new password */
    private static Page reset(Call call) {
        String token = String.valueOf(call.param("token"));
        String id = call.state.resetTokens.get(token);
        if (id == null) return Page.html("New password", "<h1>This link is no longer valid</h1>");
        if (call.method.equals("POST") && call.param("password") != null) {
            call.state.resetTokens.remove(token);
            call.state.users.get(id).password = call.param("password");
            return Page.html("New password", "<h1>Your password is changed</h1><a href=\"ticketappy://login\">Log in</a>");
        }
        return Page.html("New password", "<form method=\"post\" action=\"reset?token=" + escape(token) + "\">"
                + "<input type=\"password\" name=\"password\"><button>Save</button></form>");
    }

    /** the link of the change-device e-mail approves the request with that code */
    private static Page approveDevice(Call call) {
        User user = call.state.users.get(String.valueOf(call.param("user")));
        ChangeRequest change = user == null ? null : call.state.change(user);
        if (change == null || !change.status.equals("pending") || !change.code.equals(call.param("code"))) {
            return Page.html("New device", "<h1>This link is no longer valid</h1>");
        }
        call.state.permit(user, change);
        return Page.html("New device", "<h1>Your new device is approved</h1>");
    }
}
