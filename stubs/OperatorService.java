/*
 * Stand-in for the operator's web service (R.string.webservice_url), which can't be had here.
 * It keeps accounts, activation codes, balances, a small price table and each account's call
 * history in memory, and answers the app's form posts with JSON as the app reads it. SMS and voice
 * calls are "sent" by printing them; the switch that really connects calls is not rebuilt: a call
 * request is priced, charged and recorded, and nothing is dialled.
 *
 * Run: java stubs/OperatorService.java [port]   (default 18642, path /webservice)
 */
package stubs;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OperatorService {

    public static final int PORT = 18642;
    /** The sender of the activation SMS, as R.string.msgid names it. */
    public static final String SMS_SENDER = "4455";
    static final String USERNAME = "izitalk";
    static final String PASSWORD = "izitalk";
    static final double STARTING_CREDIT = 5.00;
    /** The calling codes of the app's countries; the one that begins a number is its home prefix. */
    static final String[] COUNTRY_CODES = {"43", "32", "385", "420", "45", "358", "49", "36", "353", "39",
            "31", "48", "40", "381", "421", "386", "34", "46", "41", "380", "44"};

    static class Destination {
        final String name;
        final String countryCode;
        final double price;
        final String[] prefixes;

        Destination(String name, String countryCode, double price, String... prefixes) {
            this.name = name;
            this.countryCode = countryCode;
            this.price = price;
            this.prefixes = prefixes;
        }
    }

    /** Prices per minute; a number is priced by its longest matching prefix. */
    static final List<Destination> PRICES = List.of(
            new Destination("United Kingdom", "44", 0.02, "44"),
            new Destination("United Kingdom Mobile", "44", 0.08, "447"),
            new Destination("Germany", "49", 0.02, "49"),
            new Destination("Germany Mobile", "49", 0.09, "4915", "4916", "4917"),
            new Destination("Netherlands", "31", 0.02, "31"),
            new Destination("Netherlands Mobile", "31", 0.07, "316"),
            new Destination("Spain", "34", 0.02, "34"),
            new Destination("Spain Mobile", "34", 0.06, "346", "347"),
            new Destination("Italy", "39", 0.03, "39"),
            // Listed before its prefixes are known.
            new Destination("Italy Mobile", "39", 0.06),
            new Destination("Poland", "48", 0.03, "48"),
            new Destination("Poland Mobile", "48", 0.05, "485", "486", "487", "488"));

    static class Account {
        String number;
        String prefix;
        String accessNumber;
        String code;
        boolean confirmed;
        double balance = STARTING_CREDIT;
        final List<Map<String, Object>> calls = new ArrayList<>();
    }

    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("Operator web service on http://localhost:" + server.getAddress().getPort() + "/webservice");
    }

    /** Starts the service once; when another process already serves the port, that one is used. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (BindException e) {
            System.out.println("Port " + port + " is taken: using the web service already there");
            return;
        }
        server.createContext("/webservice", OperatorService::handle).setAuthenticator(new BasicAuthenticator("operator") {
            @Override
            public boolean checkCredentials(String username, String password) {
                return USERNAME.equals(username) && PASSWORD.equals(password);
            }
        });
        server.start();
    }

    /** The code of the last activation SMS sent to a number, or null. */
    public static synchronized String activationCode(String number) {
        Account account = ACCOUNTS.get(number);
        return account == null ? null : account.code;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] reply = toJson(answer(form)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    public static synchronized Map<String, Object> answer(Map<String, String> form) {
        String caller = form.getOrDefault("caller_id_number", "");
        if (form.containsKey("activate_account")) {
            String prefix = homePrefix(caller);
            if (!caller.matches("[0-9]{7,15}") || prefix == null) {
                return error("Invalid phone number");
            }
            Account account = ACCOUNTS.computeIfAbsent(caller, n -> new Account());
            account.number = caller;
            account.prefix = prefix;
            account.accessNumber = "+" + prefix + "850000";
            sendCode(account);
            return reply("response", "Activation code sent by SMS");
        }
        if (form.containsKey("validate_account")) {
            for (Account account : ACCOUNTS.values()) {
                if (account.code != null && account.code.equals(form.get("activation_code"))) {
                    account.confirmed = true;
                    Map<String, Object> details = accessDetails(account);
                    details.put("number", account.number);
                    details.put("activation_code", account.code);
                    return reply("response", details);
                }
            }
            return error("Unknown activation code");
        }
        if (form.containsKey("country_code")) {
            List<Object> list = new ArrayList<>();
            for (Destination destination : PRICES) {
                if (destination.countryCode.equals(form.get("country_code"))) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("destination", destination.name);
                    row.put("price", money(destination.price));
                    row.put("prefixes", List.of(destination.prefixes));
                    list.add(row);
                }
            }
            return list.isEmpty() ? error("No prices for this country") : reply("response", list);
        }
        Account account = ACCOUNTS.get(caller);
        if (account == null) {
            return error("Unknown account");
        }
        if (form.containsKey("resend_activation_code")) {
            sendCode(account);
            return reply("response", "Activation code sent again by SMS");
        }
        if (form.containsKey("voice_validate")) {
            System.out.println("Voice call to +" + account.number + ": your activation code is " + account.code);
            return reply("response", "Voice call placed");
        }
        if (form.containsKey("confirm_account")) {
            if (account.code == null || !account.code.equals(form.get("activation_code"))) {
                return error("Wrong activation code");
            }
            account.confirmed = true;
            return reply("response", accessDetails(account));
        }
        if (!account.confirmed) {
            return error("Account not activated");
        }
        if (form.containsKey("check_saldo")) {
            return reply("saldo", money(account.balance));
        }
        if (form.containsKey("get_calls")) {
            String date = form.getOrDefault("date", "");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> call : account.calls) {
                if (date.isEmpty() || LocalDate.parse(date, DateTimeFormatter.ofPattern("yyyy-M-d"))
                        .equals(LocalDate.parse(((String) call.get("datetime")).substring(0, 10)))) {
                    list.add(call);
                }
            }
            return reply("response", list);
        }
        String number = form.getOrDefault("destination_number", "").replaceFirst("^(\\+|00)", "");
        Destination destination = priceOf(number);
        if (destination == null) {
            return error("No price for this number");
        }
        if (form.containsKey("get_max_duration")) {
            Map<String, Object> details = new LinkedHashMap<>();
            details.put("end_customer_price", money(destination.price));
            details.put("destination", destination.name);
            details.put("saldo", money(account.balance));
            return reply("response", details);
        }
        if (form.containsKey("place_call")) {
            if (account.balance < destination.price) {
                return error("Insufficient balance");
            }
            // One minute is charged when the call is set up.
            account.balance -= destination.price;
            Map<String, Object> call = new LinkedHashMap<>();
            call.put("datetime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            call.put("caller_id_number", account.number);
            call.put("destination_number", form.get("destination_number"));
            call.put("duration", "60");
            call.put("price", money(destination.price));
            call.put("destination", destination.name);
            account.calls.add(call);
            System.out.println("Call from +" + account.number + " to " + form.get("destination_number") + " over "
                    + form.get("connection_type") + ", waiting on " + account.accessNumber);
            return reply("response", "Call set up: dial the access number");
        }
        return error("Unknown request");
    }

    private static void sendCode(Account account) {
        account.code = String.format(Locale.ROOT, "%07d", RANDOM.nextInt(10_000_000));
        System.out.println("SMS from " + SMS_SENDER + " to +" + account.number + ": Your activation code is " + account.code);
    }

    static String homePrefix(String number) {
        String best = null;
        for (String code : COUNTRY_CODES) {
            if (number.startsWith(code) && (best == null || code.length() > best.length())) {
                best = code;
            }
        }
        return best;
    }

    static Destination priceOf(String number) {
        Destination best = null;
        int bestLength = 0;
        for (Destination destination : PRICES) {
            for (String prefix : destination.prefixes) {
                if (number.startsWith(prefix) && prefix.length() > bestLength) {
                    best = destination;
                    bestLength = prefix.length();
                }
            }
        }
        return best;
    }

    private static Map<String, Object> accessDetails(Account account) {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("access_number", account.accessNumber);
        details.put("prefix", account.prefix);
        return details;
    }

    private static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    private static Map<String, Object> reply(String key, Object value) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put(key, value);
        return reply;
    }

    private static Map<String, Object> error(String message) {
        return reply("error", message);
    }

    @SuppressWarnings("unchecked")
    static String toJson(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(toJson(entry.getKey())).append(':').append(toJson(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof Collection) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (Collection<Object>) value) {
                out.append(out.length() > 1 ? "," : "").append(toJson(item));
            }
            return out.append(']').toString();
        }
        return '"' + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
