/*
 * The "ticketappy" API of the app backend stand-in (see BackendServer): cities, the app
 * configuration with its drawer menu, the ticket catalogue of a city, purchases with their card or
 * Satispay payment, the tickets they issue, ticket history and the Atac train stations. Endpoints
 * "%s/action" carry the city's apiController. One method per action; register() names each
 * action's endpoint (the keys of the "ticketappy" API in assets/configuration.local.clear.json).
 */
package backend;

import backend.BackendServer.Call;
import backend.BackendServer.Fault;
import backend.BackendState.AtacType;
import backend.BackendState.City;
import backend.BackendState.PassType;
import backend.BackendState.Purchase;
import backend.BackendState.Ticket;
import backend.BackendState.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class TicketAppy {

    /** the payment methods getConfig lists, by id */
    static final Map<String, String> PAYMENT_METHODS = Map.of("1", "vivawallet", "2", "satispay");

    private TicketAppy() {
    }

    static void register(BackendServer server) {
        String api = BackendServer.TICKETAPPY;
        server.on(api, "getCities", TicketAppy::getCities);
        server.on(api, "getConfig", TicketAppy::getConfig);
        server.on(api, "ping", call -> call.ok());
        server.on(api, "getPasses", TicketAppy::getPasses);
        server.on(api, "getPurchasedTickets", TicketAppy::getPurchasedTickets);
        server.on(api, "getTicketHistory", TicketAppy::getTicketHistory);
        server.on(api, "hideTicket", TicketAppy::hideTicket);
        server.on(api, "purchaseTicket", TicketAppy::purchaseTicket);
        server.on(api, "getAtacTrainStations", call -> call.ok().put("stations", new JSONArray(call.state.trainStations)));
        server.on(api, "deleteUser", TicketAppy::deleteUser);
    }

    static JSONObject getCities(Call call) throws JSONException {
        JSONArray cities = new JSONArray();
        for (City city : call.state.cities) {
            cities.put(new JSONObject().put("id", city.id()).put("name", city.name()).put("service", city.service())
                    .put("apiController", city.apiController()).put("invoice", city.invoice()));
        }
        return call.ok().put("cities", cities);
    }

    /** the drawer menu, payment methods, Atac SDK settings and consents (with the user's answers when logged in) */
    static JSONObject getConfig(Call call) throws JSONException {
        BackendState state = call.state;
        User user = call.userOrNull();
        JSONArray methods = new JSONArray()
                .put(new JSONObject().put("id", 1).put("description", "Credit card").put("default", 1).put("zorder", 1).put("type", "vivawallet").put("pinRequest", 0))
                .put(new JSONObject().put("id", 2).put("description", "Satispay").put("default", 0).put("zorder", 2).put("type", "satispay").put("pinRequest", 0));
        String pages = BackendServer.BASE + "ticketappy-web/pages/";
        JSONArray menu = new JSONArray();
        // id, Italian and English name, section type, controller (a fragment, or a LINK's package), url, services;
        // every section names the one menu icon the app holds (the selected row shows its "_hover" form)
        String[][] sections = {
                {"home", "Home", "Home", "CUSTOM_SECTION", "HomeFragment", null, null},
                {"history", "Storico acquisti", "Purchase history", "CUSTOM_SECTION", "TicketHistoryFragment", null, "SGM"},
                {"recycle", "Ricicla", "Recycle", "CUSTOM_SECTION", "RecycleFragment", null, "Atac"},
                {"settings", "Impostazioni", "Settings", "CUSTOM_SECTION", "SettingsFragment", null, null},
                {"help", "Aiuto", "Help", "CUSTOM_SECTION", "HelpFragment", null, null},
                {"info", "Informazioni", "Information", "WEBVIEW", null, pages + "info", null},
                {"website", "Sito web", "Website", "LINK", null, pages + "app", null},
                {"credits", "Crediti", "Credits", "CREDITS", null, null, null},
                {"share", "Condividi", "Share", "SHARE", null, pages + "app", null},
                {"more", "Altro", "More", "FOLDER", null, null, null},
                {"switchCity", "Cambia città", "Change city", "ACTION", null, null, null},
                {"logout", "Esci", "Log out", "ACTION", null, null, null}};
        for (int i = 0; i < sections.length; i++) {
            String[] section = sections[i];
            menu.put(new JSONObject().put("id", section[0]).put("name", new JSONObject().put("it", section[1]).put("en", section[2]))
                    .put("type", section[3]).put("android_package_name", section[4]).put("url", section[5])
                    .put("services", section[6]).put("image", "ic_menu_home").put("index", i));
        }
        return call.ok()
                .put("atac", new JSONObject().put("reseller_id", state.atacResellerId).put("connection_key", state.atacConnectionKey).put("time_offset", 5))
                .put("payment_methods", methods).put("menu", menu)
                .put("acceptance_requests", AppyServices.consents(state, user))
                .put("recycle_conferment_enabled", true).put("recycle_credit_usage_enabled", true)
                .put("recycle_notice", "Recycle your plastic bottles at the machines in the stations: every bottle adds credit to your wallet.")
                .put("time_offset", 5).put("linea_c_flag", state.lineC).put("linea_c_message", state.lineCMessage);
    }

    private static City city(Call call) throws Fault {
        for (City city : call.state.cities) {
            if (city.apiController().equals(call.controller)) return city;
        }
        throw new Fault("G001", "Unknown city " + call.controller);
    }

    /** the tickets on sale in the city: Atac's types (read as AtacPass) or the city's passes */
    static JSONObject getPasses(Call call) throws Fault, JSONException {
        JSONArray passes = new JSONArray();
        if (city(call).apiController().equals("atac")) {
            for (AtacType type : call.state.atacTypes) {
                passes.put(new JSONObject().put("EndDateTime", "").put("IsActiveOnPurchase", false)
                        .put("IsPersonalized", type.personalized()).put("IsSingleRide", type.singleRide())
                        .put("PeriodOfValidity", type.period() > 0 ? type.period() : null).put("Price", type.price())
                        .put("StartDateTime", 0).put("TicketTypeCode", type.code()).put("TicketTypeDescription", type.description())
                        .put("TicketTypeName", type.name()).put("TimeOfValidity", type.minutes()).put("Description", type.description())
                        .put("MaxPurchasable", type.maxPurchasable()));
            }
        } else {
            for (PassType type : call.state.passes.getOrDefault(call.controller, List.of())) {
                passes.put(new JSONObject().put("id", type.id()).put("parent_id", type.parentId())
                        .put("category_id", type.categoryId()).put("category_description", type.categoryDescription())
                        .put("name", type.name()).put("description", type.description()).put("price", type.price())
                        .put("type", type.type()).put("max_purchasable", String.valueOf(type.maxPurchasable()))
                        .put("extra_fields", type.extraFields() == null ? null : new JSONObject(type.extraFields())));
            }
        }
        return call.ok().put("pass_list", passes);
    }

    /** the user's tickets in the city that are not hidden, with their state now */
    static JSONObject getPurchasedTickets(Call call) throws Fault, JSONException {
        User user = call.user();
        city(call);
        JSONArray result = new JSONArray();
        for (Ticket ticket : tickets(call, user)) {
            if (!ticket.hidden) result.put(ticket(call.state, ticket));
        }
        return call.ok().put("tickets", result);
    }

    /** every ticket the user bought in the city, newest first, limit (30) from offset (0) */
    static JSONObject getTicketHistory(Call call) throws Fault, JSONException {
        User user = call.user();
        city(call);
        int limit = Integer.parseInt(call.params.getOrDefault("limit", "30")), offset = Integer.parseInt(call.params.getOrDefault("offset", "0"));
        List<Ticket> tickets = tickets(call, user);
        tickets.sort((a, b) -> a.purchased != b.purchased ? Long.compare(b.purchased, a.purchased)
                : Long.compare(Long.parseLong(b.id), Long.parseLong(a.id)));
        JSONArray result = new JSONArray();
        for (int i = offset; i < Math.min(tickets.size(), offset + limit); i++) result.put(ticket(call.state, tickets.get(i)));
        return call.ok().put("tickets", result);
    }

    /** hides one ticket (ticket_id), or the expired tickets of one pass (ticket_type_id); T001: no such ticket */
    static JSONObject hideTicket(Call call) throws Fault, JSONException {
        User user = call.user();
        city(call);
        String ticketId = call.param("ticket_id");
        if (ticketId == null) {
            String typeId = call.required("ticket_type_id");
            for (Ticket ticket : tickets(call, user)) {
                if (ticket.type.id().equals(typeId) && ticket.status(call.state.now()).equals("expired")) ticket.hidden = true;
            }
            return call.ok();
        }
        for (Ticket ticket : tickets(call, user)) {
            if (ticket.id.equals(ticketId)) {
                ticket.hidden = true;
                return call.ok();
            }
        }
        throw new Fault("T001", "Ticket not found");
    }

    private static List<Ticket> tickets(Call call, User user) {
        List<Ticket> result = new ArrayList<>();
        for (Ticket ticket : call.state.tickets) {
            if (ticket.userId.equals(user.id) && ticket.controller.equals(call.controller)) result.add(ticket);
        }
        return result;
    }

    static JSONObject ticket(BackendState state, Ticket ticket) throws JSONException {
        return new JSONObject().put("id", ticket.id).put("sale_id", ticket.saleId).put("type_name", ticket.type.name())
                .put("type_id", ticket.type.id()).put("type", ticket.type.type()).put("price", ticket.type.price())
                .put("validity", String.valueOf(ticket.type.minutes())).put("status", ticket.status(state.now()))
                .put("activation_date", ticket.activated ? BackendState.date(ticket.start) : null)
                .put("start_date", BackendState.date(ticket.start)).put("expiration_date", BackendState.date(ticket.end))
                .put("valid_until", BackendState.date(ticket.end)).put("purchase_date", BackendState.date(ticket.purchased));
    }

    /**
     * A purchase (dati[ticketId] and dati[quantity]; for Atac dati[TicketToken], dati[TicketTypeName]
     * and dati[Price] in cents), paid with the recycling wallet (wallet[Coripet], euros) and/or a
     * payment_method: the wallet alone settles it at once (payment_status accepted); a card answers
     * the checkout page (smart_checkout_url), Satispay a payment_id, both with the purchased_item.
     * Without dati it is the status check of purchased_item: status "ok" with payment_status
     * "accepted", or "ko" with payment_status "pending" or "canceled". P001: unknown ticket,
     * P002: quantity out of range, P003: no payment method, P004: unknown payment, W001: the wallet
     * holds less than asked.
     */
    static JSONObject purchaseTicket(Call call) throws Fault, JSONException {
        BackendState state = call.state;
        User user = call.user();
        String controller = city(call).apiController();
        if (call.param("dati[ticketId]") == null && call.param("dati[TicketToken]") == null) return paymentStatus(call, user);
        PassType type = null;
        String name;
        int quantity = 1;
        double amount;
        if (controller.equals("atac")) {
            name = call.required("dati[TicketTypeName]");
            amount = Double.parseDouble(call.required("dati[Price]")) / 100;
        } else {
            String id = call.required("dati[ticketId]");
            for (PassType pass : state.passes.getOrDefault(controller, List.of())) {
                if (pass.id().equals(id)) type = pass;
            }
            if (type == null) throw new Fault("P001", "This ticket is not on sale");
            quantity = Integer.parseInt(call.params.getOrDefault("dati[quantity]", "1"));
            if (quantity < 1 || quantity > type.maxPurchasable()) {
                throw new Fault("P002", "You can buy from 1 to " + type.maxPurchasable() + " of this ticket");
            }
            name = type.name();
            amount = Double.parseDouble(type.price()) * quantity;
        }
        double wallet = Double.parseDouble(call.params.getOrDefault("wallet[Coripet]", "0"));
        if (wallet > state.balance(user) + 0.001) throw new Fault("W001", "Your wallet holds less credit than that");
        wallet = Math.min(wallet, amount);
        String method = null;
        if (wallet < amount - 0.001) {
            method = PAYMENT_METHODS.get(String.valueOf(call.param("payment_method")));
            if (method == null) throw new Fault("P003", "Please choose a payment method");
        }
        String item = state.nextId();
        long orderCode = 7_000_000_000L + Long.parseLong(item);
        Purchase purchase = new Purchase(item, orderCode, user.id, controller, method,
                "satispay".equals(method) ? UUID.randomUUID().toString() : null, type, name, quantity, amount, wallet, call.param("invoice_data"));
        state.purchases.put(item, purchase);
        JSONObject answer = call.ok().put("orderCode", orderCode);
        if (method == null) {
            state.settle(purchase, true);
            return answer.put("payment_status", "accepted").put("balance", AppyServices.amount(state.balance(user)));
        }
        answer.put("purchased_item", item);
        if (method.equals("vivawallet")) return answer.put("smart_checkout_url", BackendServer.BASE + "ticketappy-web/web/vivawallet/checkout?order=" + orderCode);
        return answer.put("payment_id", purchase.paymentId);
    }

    private static JSONObject paymentStatus(Call call, User user) throws Fault, JSONException {
        Purchase purchase = call.state.purchases.get(call.required("purchased_item"));
        if (purchase == null || !purchase.userId.equals(user.id)) throw new Fault("P004", "Unknown payment");
        switch (purchase.status) {
            case "accepted":
                return call.ok().put("payment_status", "accepted").put("orderCode", purchase.orderCode);
            case "pending":
                throw new Fault("P005", "The payment is not complete yet", new JSONObject().put("payment_status", "pending"));
            default:
                throw new Fault("P006", "The payment was canceled", new JSONObject().put("payment_status", "canceled"));
        }
    }

    /** closes the account: its sessions end and it can no longer log in */
    static JSONObject deleteUser(Call call) throws Fault, JSONException {
        User user = call.user();
        user.deleted = true;
        call.state.revokeSessions(user);
        return call.ok();
    }
}
