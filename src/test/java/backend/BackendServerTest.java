package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.squareup.moshi.Moshi;

import it.norrezo.android.ticketappy.model.Ticket;
import it.norrezo.android.ticketappy.model.api.Config;
import it.norrezo.android.ticketappy.model.api.GetCities;
import it.norrezo.android.ticketappy.model.api.GetPurchasedTickets;
import it.norrezo.android.ticketappy.model.api.GetTicketHistory;
import it.norrezo.android.ticketappy.model.api.GetUserData;
import it.norrezo.android.ticketappy.model.api.HideTicket;
import it.norrezo.android.ticketappy.model.api.Login;
import it.norrezo.android.ticketappy.model.api.PermitChangeDevice;
import it.norrezo.android.ticketappy.model.api.PostLogin;
import it.norrezo.android.ticketappy.model.api.PurchaseTicket;
import it.norrezo.android.ticketappy.model.api.Registration;
import it.norrezo.android.ticketappy.model.api.RequestChangeDevice;

import org.junit.Rule;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

/**
 * The stand-in backend over HTTP, its answers read by the app's own models: the account, device
 * and purchase rules the screens rest on.
 */
public class BackendServerTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private final Moshi moshi = new Moshi.Builder().build();

    @Test
    public void registrationNeedsConfirmationBeforeLogin() throws Exception {
        Registration registration = call(Registration.class, "POST", "appyservices/register", null, "A",
                "name", "Ada", "surname", "Rossi", "email", "ada@example.com", "password", "secret",
                "user_acceptance_requests[1]", "1", "user_acceptance_requests[2]", "0");
        assertEquals("R001", registration.getCode());
        assertEquals("R002", call(Registration.class, "POST", "appyservices/register", null, "A",
                "name", "Ada", "surname", "Rossi", "email", "ada@example.com", "password", "x", "user_acceptance_requests[1]", "1").getCode());

        assertEquals("U003", login("ada@example.com", "secret", "A").getCode());
        get(backend.state().lastMail("ada@example.com").link());
        assertEquals("U002", login("ada@example.com", "wrong", "A").getCode());
        assertEquals("U001", login("bob@example.com", "secret", "A").getCode());
        Login login = login("ada@example.com", "secret", "A");
        assertEquals("ok", login.getStatus());

        GetUserData user = call(GetUserData.class, "GET", "appyservices/userData", login.getToken(), "A");
        assertEquals("ada@example.com", user.getUser().getEmail());
        GetCities cities = call(GetCities.class, "GET", "ticketappy/getCities", null, null);
        assertEquals("SGM", cities.getCities().get(1).getService());
        Config config = call(Config.class, "POST", "ticketappy/getConfig", login.getToken(), "A", "device_id", "A");
        assertEquals(0, config.getAcceptanceRequests().get(1).getSavedResponse().getValue());

        call(Login.class, "GET", "appyservices/logout", login.getToken(), "A");
        assertEquals("U007", call(PostLogin.class, "GET", "appyservices/postLogin", login.getToken(), "A").getCode());
    }

    @Test
    public void anotherDeviceTakesTheAccountOnceApproved() throws Exception {
        backend.state().addUser("Ada", "Rossi", "ada@example.com", "secret");
        String tokenA = login("ada@example.com", "secret", "A").getToken();
        assertEquals("A", ((Map<?, ?>) postLogin(tokenA, "A").getUserData()).get("device_id"));
        String tokenB = login("ada@example.com", "secret", "B").getToken();
        assertEquals("permitted", postLogin(tokenB, "B").getChangeDevice());

        RequestChangeDevice request = call(RequestChangeDevice.class, "POST", "appyservices/requestChangeDevice", tokenB, "B", "method", "device");
        Map<?, ?> pending = (Map<?, ?>) request.getChangeDevice();
        assertEquals("pending", pending.get("status"));
        assertEquals(pending.get("code"), ((Map<?, ?>) postLogin(tokenA, "A").getChangeDevice()).get("code"));
        assertEquals("C003", call(PermitChangeDevice.class, "GET", "appyservices/permitChangeDevice", tokenB, "B").getCode());

        PermitChangeDevice permit = call(PermitChangeDevice.class, "GET", "appyservices/permitChangeDevice", tokenA, "A");
        assertEquals("ok", ((Map<?, ?>) permit.getChangeDevice()).get("status"));
        assertEquals("C002", postLogin(tokenA, "A").getCode());
        PostLogin approved = postLogin(tokenB, "B");
        assertEquals("B", ((Map<?, ?>) approved.getUserData()).get("device_id"));
        assertEquals("ok", ((Map<?, ?>) approved.getChangeDevice()).get("status"));
    }

    @Test
    public void cardPurchaseIssuesTicketsOncePaid() throws Exception {
        backend.state().addUser("Ada", "Rossi", "ada@example.com", "secret");
        String token = login("ada@example.com", "secret", "A").getToken();
        PurchaseTicket purchase = call(PurchaseTicket.class, "POST", "ticketappy/sgm/purchaseTicket", token, "A",
                "dati[ticketId]", "101", "dati[quantity]", "2", "dati[amount]", "3.00", "payment_method", "1");
        assertNotNull(purchase.getPurchasedItem());
        PurchaseTicket pending = call(PurchaseTicket.class, "POST", "ticketappy/sgm/purchaseTicket", token, "A",
                "purchased_item", purchase.getPurchasedItem(), "payment_method", "1");
        assertEquals("ko", pending.getStatus());
        assertEquals("pending", pending.getPaymentStatus());

        HttpURLConnection pay = open("POST", purchase.getSmartCheckoutURL(), null, null, "action", "pay");
        assertTrue(pay.getHeaderField("Location").startsWith("success?t="));
        PurchaseTicket accepted = call(PurchaseTicket.class, "POST", "ticketappy/sgm/purchaseTicket", token, "A",
                "purchased_item", purchase.getPurchasedItem(), "payment_method", "1");
        assertEquals("accepted", accepted.getPaymentStatus());
        assertNull(accepted.getPurchasedItem());

        GetPurchasedTickets tickets = call(GetPurchasedTickets.class, "GET", "ticketappy/sgm/getPurchasedTickets", token, "A");
        assertEquals(2, tickets.getTickets().size());
        Ticket first = tickets.getTickets().get(0);
        assertEquals("active", first.getTicketStatus());
        backend.state().clockOffset = 91 * 60_000L;
        call(HideTicket.class, "POST", "ticketappy/sgm/hideTicket", token, "A", "city_id", "2", "ticket_type_id", "101");
        assertEquals(0, call(GetPurchasedTickets.class, "GET", "ticketappy/sgm/getPurchasedTickets", token, "A").getTickets().size());
        GetTicketHistory page = call(GetTicketHistory.class, "GET", "ticketappy/sgm/getTicketHistory?limit=1&offset=1", token, "A");
        assertEquals(1, page.getTickets().size());
        assertEquals("expired", page.getTickets().get(0).getTicketStatus());
    }

    private Login login(String email, String password, String device) throws IOException {
        return call(Login.class, "POST", "appyservices/login", null, device, "email", email, "password", password);
    }

    private PostLogin postLogin(String token, String device) throws IOException {
        return call(PostLogin.class, "GET", "appyservices/postLogin", token, device);
    }

    private <T> T call(Class<T> model, String method, String path, String token, String device, String... params) throws IOException {
        HttpURLConnection connection = open(method, "http://localhost:8090/" + path, token, device, params);
        assertEquals(200, connection.getResponseCode());
        return moshi.adapter(model).fromJson(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private void get(String url) throws IOException {
        assertEquals(200, open("GET", url, null, null).getResponseCode());
    }

    private HttpURLConnection open(String method, String url, String token, String device, String... params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("XAO-TOKEN", token);
        if (device != null) connection.setRequestProperty("XAO-DEVICE-ID", device);
        if (params.length > 0) {
            StringJoiner form = new StringJoiner("&");
            for (int i = 0; i < params.length; i += 2) {
                form.add(URLEncoder.encode(params[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        connection.getResponseCode();
        return connection;
    }
}
