// Small working replacement of the app's servers (PHP backend, web payment stand-in, SOAP top-up gateway, SMS gateway, vendor page), for tests and the start command: the in-memory store and the PHP backend's answers.
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** All state of the replacement servers. Every entry point is synchronized on this object. */
final class Backend {

    /**
     * One registered account, filled in by register; password stays null for every login type
     * other than EMAIL, and login and forgotPassword both depend on that null.
     */
    static final class User {
        String id, email, password, mobile, countryCode, country, loginType, fbId, addedOn;
    }

    /** A Credit, Premium or Agent account: exists only when a test creates it. */
    static final class Wallet {
        /**
         * kind is the string a test passed to createWallet; id is drawn from nextWalletId, and
         * email keeps the case it was given, apart from trimming.
         */
        String kind, id, email, password;
        /**
         * Held at scale 2 by createWallet; only settle changes it afterwards, by subtracting a
         * purchase's charge.
         */
        BigDecimal balance;
        /**
         * mustChange is cleared only by a successful password change in walletPassword; blocked is
         * set through setBlocked and makes settle refuse any wallet purchase.
         */
        boolean mustChange, blocked;
    }

    /** A web payment started by pay.php (or approved by a test first); answers are what getresponse.php said. */
    static final class Payment {
        /**
         * Text fields start as "" rather than null, so the isEmpty checks in paymentStatus and
         * settle need no null guard, and a payment first seen through approvePayment or
         * getresponse.php keeps them empty until something fills them.
         */
        String txnRef, amount = "", userid = "", productId = "", product = "", addedOn;
        /**
         * Taken from nextLogId once, when payment() first creates the entry, so log ids follow the
         * order in which txn_refs were first seen.
         */
        int logId;
        /**
         * Set only by approvePayment; nothing in this class resets it.
         */
        boolean approved;
        /**
         * One {ResponseCode, ResponseDescription} pair per paymentStatus call, in call order;
         * userLog lists them all and payments() reports the last one.
         */
        final List<String[]> answers = new ArrayList<>();
    }

    /**
     * The result text of every successful purchase; settle's failure texts are built so that none
     * of them equals it.
     */
    static final String OK = "successfully transaction";
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Keys each purchase_user_*.php row carries, in the app's spelling. */
    static final Map<String, String[]> HISTORY = Map.of(
            "topup", new String[] {"Company", "Purchase Type", "Price", "Mobile", "Added On"},
            "data", new String[] {"Provider Name", "Purchase Type", "Mobile Number", "Amount", "Addedon"},
            "dth", new String[] {"Provider Name", "Purchase Type", "Smart Card", "Amount", "Addedon"},
            "event", new String[] {"Event Name", "Event Date", "Seat Type", "Seat Price", "Quantity", "Added On"},
            "exam", new String[] {"University Name", "Exam Name", "Serial Code", "Price", "Added On"},
            "electricity", new String[] {"Company Name", "Meter No", "Serial Code", "Price", "Added On"});

    /**
     * Source of currencies, event categories, providers, exams, events and recharge login keys;
     * purchaseExam also draws pins from it through takePin.
     */
    final Catalogue cat;
    private final Map<String, User> users = new LinkedHashMap<>();      // by lower-case email
    /**
     * The kind part is used exactly as given, so lookups with another casing of the kind miss,
     * except in balance(), which lower-cases it.
     */
    private final Map<String, Wallet> wallets = new LinkedHashMap<>();  // by kind + ":" + lower-case email
    /**
     * One list per HISTORY key, created by the constructor; record appends to it, and history and
     * purchases(category) read it.
     */
    private final Map<String, List<Map<String, String>>> purchases = new LinkedHashMap<>();
    /**
     * A txn_ref paid once can never pay again, whichever category or payment type a later request
     * uses.
     */
    private final Set<String> usedTxnRefs = new HashSet<>();
    /**
     * Keyed by txn_ref; insertion order makes userLog and payments() list payments in first-seen
     * order.
     */
    private final Map<String, Payment> payments = new LinkedHashMap<>();
    /**
     * recharges, sms and mails below are append-only logs, handed out to tests only as snapshots.
     */
    private final List<Map<String, String>> recharges = new ArrayList<>();
    private final List<Map<String, String>> sms = new ArrayList<>();
    private final List<Map<String, String>> mails = new ArrayList<>();
    /**
     * User ids start at 1, wallet ids at 501 and log ids at 1; none of them is ever reset or
     * reused.
     */
    private int nextUserId = 1, nextWalletId = 501, nextLogId = 1;

    /**
     * Creates an empty list for every HISTORY category up front, so record and history can call
     * purchases.get(category) without a null check, and purchases(category) can treat any other
     * name as unknown.
     */
    Backend(Catalogue cat) {
        this.cat = cat;
        for (String k : HISTORY.keySet()) purchases.put(k, new ArrayList<>());
    }

    // ---------------------------------------------------------------- PHP backend dispatch

    /** Rows for {"results":[...]} of /mbills/webservices/<name>, or null for an unknown path. */
    synchronized List<Map<String, String>> php(String name, Map<String, String> p) {
        // Each case reads its own parameter names from p; a missing parameter mostly becomes ""
        // through getOrDefault, or null through get.
        switch (name) {
            case "check_email.php": return one("result", user(p.get("email")) == null ? "Email Not Exist" : "Email already registered");
            case "login_json.php": return login(p);
            case "register_json.php": return register(p);
            case "forgot_password.php": return forgotPassword(p.get("email"));
            case "currency.php": {
                List<Map<String, String>> rows = new ArrayList<>();
                // Uses the first two items of each currency entry, as the country name and the
                // amount.
                for (String[] c : cat.currencies) rows.add(row("Country Name", c[0], "Currency Amount", c[1]));
                return rows;
            }
            // An unknown userid or a user without that wallet both give an empty list, through
            // walletRow.
            case "credit_amount.php": return walletRow(wallet("credit", userById(p.get("userid"))));
            case "user_premium.php": return walletRow(wallet("premium", userById(p.get("userid"))));
            case "user_agent.php": return walletRow(wallet("agent", userById(p.get("userid"))));
            // For the credit wallet the "id" parameter is the wallet's own id; for premium and
            // agent on the next lines it is the user's id.
            case "credit_pass_change.php": return walletPassword(creditById(p.get("id")), p);
            case "primium_pass_change.php": return walletPassword(wallet("premium", userById(p.get("id"))), p);
            case "agent_pass_change.php": return walletPassword(wallet("agent", userById(p.get("id"))), p);
            case "credit_forgot_password.php": return walletForgot("credit", p.get("email"));
            case "premium_forgot_password.php": return walletForgot("premium", p.get("email"));
            case "agent_forgot_password.php": return walletForgot("agent", p.get("email"));
            case "all_mobile_provider.php": return providerRows("mobile");
            case "all_data_provider.php": return providerRows("data");
            case "all_dth_provider.php": return providerRows("dth");
            case "all_electricity_provider.php": return providerRows("electricity");
            case "check_electric_code.php": return checkElectricCode(p);
            case "exam_code.php": return examRows();
            case "event_all_cat.php": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (String[] c : cat.categories) rows.add(row("Id", c[0], "Cat Name", c[1]));
                return rows;
            }
            // Without event_cat the filter value is "", which matches only events whose category
            // is "".
            case "event_by_cat.php": return eventRows(p.getOrDefault("event_cat", ""));
            case "purchase_top.php": return purchaseTop(p);
            case "purchase_data.php": return purchaseData(p);
            case "purchase_dth.php": return purchaseDth(p);
            case "purchase_electric_codeone.php": return purchaseElectric(p);
            case "purchase_examination_code.php": return purchaseExam(p);
            case "purchase_event.php": return purchaseEvent(p);
            case "purchase_user_topup.php": return history("topup", p.get("userid"));
            case "purchase_user_data.php": return history("data", p.get("userid"));
            case "purchase_user_dth.php": return history("dth", p.get("userid"));
            case "purchase_user_event.php": return history("event", p.get("userid"));
            case "purchase_user_exam.php": return history("exam", p.get("userid"));
            case "purchase_user_electric.php": return history("electricity", p.get("userid"));
            case "purchase_user_room.php": return new ArrayList<>();   // nothing in the app books hotel rooms
            case "user_log.php": return userLog(p.get("userid"));
            default: return null;
        }
    }

    // ---------------------------------------------------------------- users

    private User user(String email) {
        // Normalises the same way as the users key, so callers may pass the email as typed; a null
        // email gives null.
        return email == null ? null : users.get(email.trim().toLowerCase(Locale.ROOT));
    }

    private User userById(String id) {
        // Linear scan; a null id matches nobody, because equals(null) is false.
        for (User u : users.values()) if (u.id.equals(id)) return u;
        return null;
    }

    private Map<String, String> profile(User u, String result) {
        // "Customer Type" is "Credit" only when the user has a credit wallet, and "Credit Limit"
        // is then its current balance, e.g. a balance of 1500 gives "1500.00".
        Wallet credit = wallet("credit", u);
        return row("result", result, "id", u.id, "Email", u.email, "Country", u.country, "Country Code", u.countryCode,
                "Mobile", u.mobile, "Customer Type", credit == null ? "Normal" : "Credit",
                "Credit Limit", credit == null ? "0.00" : money(credit.balance));
    }

    private List<Map<String, String>> login(Map<String, String> p) {
        User u = user(p.get("email"));
        // Without a type the request is treated as an EMAIL login.
        String type = p.getOrDefault("type", "EMAIL");
        // A "FACEBOOK" login needs only a registered email, with no password check; an EMAIL login
        // needs the stored password, so a user registered with another login type, whose password
        // is null, can never sign in by EMAIL.
        boolean ok = u != null && (type.equalsIgnoreCase("FACEBOOK")
                || (u.password != null && u.password.equals(p.getOrDefault("password", ""))));
        return ok ? List.of(profile(u, "Login successfully")) : one("result", "Invalid login");
    }

    private List<Map<String, String>> register(Map<String, String> p) {
        // The trimmed email is checked and stored here, while lookups also lower-case it through
        // user().
        String email = p.getOrDefault("email", "").trim();
        // Upper-cased, so "email" and "Email" both count as EMAIL.
        String type = p.getOrDefault("login_type", "EMAIL").toUpperCase(Locale.ROOT);
        // The only address check is that it is not empty and contains "@".
        if (email.isEmpty() || !email.contains("@")) return one("result", "Sign up failed: a valid email address is required");
        if (user(email) != null) return one("result", "User already exists");
        // Only EMAIL sign-ups need a password; other types are accepted without one.
        if (type.equals("EMAIL") && p.getOrDefault("password", "").isEmpty()) return one("result", "Sign up failed: a password is required");
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.email = email;
        u.loginType = type;
        // Non-EMAIL users get a null password, which makes forgotPassword refuse them and EMAIL
        // logins fail.
        u.password = type.equals("EMAIL") ? p.get("password") : null;
        u.mobile = p.getOrDefault("mobile", "");
        u.countryCode = p.getOrDefault("country_code", "");
        u.country = p.getOrDefault("country", "");
        u.fbId = p.getOrDefault("f_t_id", "");
        u.addedOn = now();
        // The map key is lower-cased while u.email keeps the casing the user typed.
        users.put(email.toLowerCase(Locale.ROOT), u);
        return List.of(profile(u, "User registered successfully"));
    }

    private List<Map<String, String>> forgotPassword(String email) {
        User u = user(email);
        if (u == null) return one("result", "Email address is not registered");
        // An account registered without a password gets this answer instead of a mail.
        if (u.password == null) return one("result", "This account signs in with Facebook and has no password");
        // Mails go only into the mails log, which tests read through mails().
        mail(u.email, "Your mBills password", "Your mBills password is: " + u.password);
        return one("result", "Your password successfully send to your email");
    }

    // ---------------------------------------------------------------- wallets

    private Wallet wallet(String kind, User u) {
        // Keys the wallet by kind and the user's lower-cased email, as createWallet does, so the
        // wallet belongs to whichever user has that email.
        return u == null ? null : wallets.get(kind + ":" + u.email.toLowerCase(Locale.ROOT));
    }

    private Wallet creditById(String id) {
        // Matches only wallets whose kind is exactly "credit".
        for (Wallet w : wallets.values()) if (w.kind.equals("credit") && w.id.equals(id)) return w;
        return null;
    }

    /**
     * Each kind has its own key names and flag values: a blocked premium wallet gives Isactive
     * "0", a blocked agent wallet gives isactive "block", and credit gives Block "Yes".
     */
    private List<Map<String, String>> walletRow(Wallet w) {
        if (w == null) return new ArrayList<>();
        String change = w.mustChange ? "Yes" : "No";
        switch (w.kind) {
            case "credit": return List.of(row("Customer Type", "Credit", "Id", w.id, "Change Password Option", change,
                    "Credit Limit", money(w.balance), "Block", w.blocked ? "Yes" : "No"));
            case "premium": return List.of(row("Isactive", w.blocked ? "0" : "1", "Id", w.id, "Password Change", change,
                    "Credit Amount", money(w.balance)));
            // Any kind other than "credit" and "premium" gets the agent layout; R_id and Referal
            // Email are fixed values.
            default: return List.of(row("isactive", w.blocked ? "block" : "unblock", "id", w.id, "Password Change", change, "R_id", "0",
                    "Referal Email", "", "Agent Type", "Agent", "Credit Amount", money(w.balance)));
        }
    }

    /** Without "password": check the wallet password. With it: change it (the old one must match). */
    private List<Map<String, String>> walletPassword(Wallet w, Map<String, String> p) {
        // A missing wallet and a wrong old password give the same answer, and in both cases
        // nothing changes.
        if (w == null || !w.password.equals(p.getOrDefault("oldpassword", ""))) return one("result", "Authentication failed: wrong password");
        String fresh = p.get("password");
        // Without a new password the call is only a check, and mustChange stays as it was.
        if (fresh == null) return one("result", "Password matched successfully.");
        if (fresh.isEmpty()) return one("result", "The new password is empty");
        w.password = fresh;
        // A successful change clears the must-change flag that walletRow reports as "Yes".
        w.mustChange = false;
        return one("result", "Password change successfully.");
    }

    private List<Map<String, String>> walletForgot(String kind, String email) {
        Wallet w = wallet(kind, user(email));
        String label = label(kind);
        if (w == null) return one("result", "No " + label + " account for this email");
        // The mail goes to the email stored on the wallet, as createWallet was given it, and
        // contains the current wallet password.
        mail(w.email, "Your " + label + " account password", "Your mBills " + label + " account password is: " + w.password);
        // Credit wallets get the same wording as the account's forgot-password answer; the other
        // kinds get a different text.
        return one("result", kind.equals("credit") ? "Your password successfully send to your email"
                : "Link has been sent to your email o reset password.");
    }

    /**
     * Any kind other than "credit" and "premium" is labelled "Agent".
     */
    private static String label(String kind) {
        return kind.equals("credit") ? "Credit" : kind.equals("premium") ? "Premium" : "Agent";
    }

    // ---------------------------------------------------------------- catalogues

    private List<Map<String, String>> providerRows(String kind) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Catalogue.Provider p : cat.providers.get(kind)) {
            // Discounts and fee are written with String.valueOf, and the batch ids go out as a
            // JSON array text.
            Map<String, String> r = row("provider", p.name, "batch_id", BackendServer.jsonArray(p.batches),
                    "premium discount", String.valueOf(p.premium), "agent discount", String.valueOf(p.agent),
                    "credit discount", String.valueOf(p.credit), "Con Fee", String.valueOf(p.fee));
            List<String> values = new ArrayList<>();   // ElectricityPage splits its amounts on the naira sign
            for (String v : p.values) values.add(kind.equals("electricity") ? "\u20a6" + v : v);
            // Mobile rows carry no "value" key at all.
            if (!kind.equals("mobile")) r.put("value", BackendServer.jsonArray(values));
            // Only electricity rows carry the "ID" that check_electric_code.php and
            // purchase_electric_codeone.php take back as companyid.
            if (kind.equals("electricity")) r.put("ID", p.id);
            rows.add(r);
        }
        return rows;
    }

    private List<Map<String, String>> checkElectricCode(Map<String, String> p) {
        Catalogue.Provider pr = cat.electricityById(p.getOrDefault("companyid", ""));
        // An unknown company still gets a Convenience of "0" in the answer.
        String fee = pr == null ? "0" : String.valueOf(pr.fee);
        String price = p.getOrDefault("price", "").trim();
        boolean ok = pr != null && pr.values.contains(price) && !pr.soldOut.contains(price);
        return List.of(row("result", ok ? "Code available" : "Code not available for this price", "Convenience", fee));
    }

    private List<Map<String, String>> examRows() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Catalogue.Exam x : cat.exams) {
            // "Exam Serial no" carries the number of pins still left for the exam, not a serial.
            rows.add(row("Exam Id", x.id, "University Name", x.university, "Exam Serial no", String.valueOf(cat.pinsLeft(x.id)),
                    "Exam Code", x.code, "Exam Price", x.price, "Exam Name", x.name, "Convenience", x.convenience,
                    "premium discount", String.valueOf(x.premium), "agent discount", String.valueOf(x.agent),
                    "credit discount", String.valueOf(x.credit)));
        }
        return rows;
    }

    private List<Map<String, String>> eventRows(String category) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Catalogue.Event e : cat.events) {
            // Exact, case-sensitive category match.
            if (!e.category.equals(category)) continue;
            Map<String, String> r = row("Event Id", e.id, "Event Name", e.name, "Event Address", e.address,
                    "Event Startdate", e.startDate, "Event Enddate", e.endDate, "Event Starttime", e.startTime,
                    "Event Endtime", e.endTime);
            // Each seat type adds two keys built from {price, seats left}, e.g. "VIP" with {5000,
            // 20} gives "VIP Price"="5000" and "VIP Seat"="20"; purchaseEvent lowers the second
            // number, so later rows show what is left.
            for (Map.Entry<String, int[]> s : e.seats.entrySet()) {
                r.put(s.getKey() + " Price", String.valueOf(s.getValue()[0]));
                r.put(s.getKey() + " Seat", String.valueOf(s.getValue()[1]));
            }
            r.put("Image", e.image);
            r.put("Convenience", e.convenience);
            rows.add(r);
        }
        return rows;
    }

    // ---------------------------------------------------------------- purchases

    /**
     * Checks the user, the txn_ref and the way of paying, then takes the money: classic needs the web payment
     * for this txn_ref approved; credit/Premium/agent take `charge` from that wallet and refuse when it is short.
     * Returns null when paid, else the failure text (never containing the success literal).
     */
    private String settle(Map<String, String> p, User u, BigDecimal charge) {
        // Checks run in this order and the first failure is returned, so a missing user is
        // reported before a missing txn_ref.
        String txn = p.getOrDefault("txn_ref", "");
        String type = p.getOrDefault("purchase_type", "");
        if (u == null) return "Unknown user";
        if (txn.isEmpty()) return "The txn_ref is missing";
        // A txn_ref recorded by an earlier successful purchase of any category is refused.
        if (usedTxnRefs.contains(txn)) return "Duplicate txn_ref " + txn;
        if (type.equalsIgnoreCase("classic")) {
            Payment pay = payments.get(txn);
            // A classic purchase needs a payment under this txn_ref that a test approved, and
            // whose userid is empty or this user's; the charge is not used on this path.
            if (pay == null || !pay.approved || !(pay.userid.isEmpty() || pay.userid.equals(u.id)))
                return "The web payment for " + txn + " is not approved";
        } else {
            // The purchase type is matched without regard to case, so "Premium" uses the premium
            // wallet.
            String kind = type.equalsIgnoreCase("credit") ? "credit" : type.equalsIgnoreCase("premium") ? "premium"
                    : type.equalsIgnoreCase("agent") ? "agent" : null;
            if (kind == null) return "Unknown purchase_type " + type;
            Wallet w = wallet(kind, u);
            if (w == null) return "No " + label(kind) + " account";
            if (w.blocked) return "The " + label(kind) + " account is blocked";
            // An unreadable price or discount (charge is null) fails only for wallet payments.
            if (charge == null) return "Invalid price";
            // An exact balance is enough: a balance of 100.00 pays a charge of 100.00, while 99.99
            // is refused.
            if (w.balance.compareTo(charge) < 0) return "Insufficient balance in the " + label(kind) + " account";
            w.balance = w.balance.subtract(charge);
        }
        // The txn_ref is marked used only after success, so a refused attempt can be retried with
        // the same reference.
        usedTxnRefs.add(txn);
        return null;
    }

    /** Wallet charge: the price the app sends less the discount it sends (never below zero); null if unreadable. */
    private static BigDecimal charge(Map<String, String> p, String priceKey) {
        // The discount defaults to "0", and decimal trims both values.
        BigDecimal price = decimal(p.get(priceKey)), discount = decimal(p.getOrDefault("discount", "0"));
        if (price == null || discount == null) return null;
        // Price "1000" with discount "150.5" charges 849.50; a discount of "1200" charges 0.00
        // instead of going negative.
        return price.subtract(discount).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Stores the category's display pairs from kv plus the common fields; history later filters on
     * "userid" and shows only the HISTORY keys, so any extra keys appear only through
     * purchases(category).
     */
    private Map<String, String> record(String category, Map<String, String> p, User u, BigDecimal charge, String... kv) {
        Map<String, String> r = row(kv);
        boolean classic = p.getOrDefault("purchase_type", "").equalsIgnoreCase("classic");
        r.put("userid", u.id);
        r.put("email", p.getOrDefault("email", ""));
        r.put("txn_ref", p.get("txn_ref"));
        r.put("purchase_type", p.getOrDefault("purchase_type", ""));
        r.put("convenience", p.getOrDefault("convenience", ""));
        r.put("discount", p.getOrDefault("discount", ""));
        // Classic purchases record "0.00", since no wallet was charged for them.
        r.put("charged", classic || charge == null ? "0.00" : money(charge));
        // category must be a HISTORY key; every caller here passes one of them.
        purchases.get(category).add(r);
        return r;
    }

    private List<Map<String, String>> purchaseTop(Map<String, String> p) {
        // Validation happens before settle, so a request with an unknown operator or no number
        // takes no money and leaves its txn_ref unused.
        Catalogue.Provider pr = cat.providerByName("mobile", p.getOrDefault("company", ""));
        if (pr == null) return one("result", "Unknown mobile operator");
        if (blank(p.get("mobile"))) return one("result", "The mobile number is missing");
        User u = userById(p.get("userid"));
        BigDecimal charge = charge(p, "price");
        String err = settle(p, u, charge);
        if (err != null) return one("result", err);
        // "Price" records the price the app sent, not the discounted charge.
        record("topup", p, u, charge, "Company", pr.name, "Purchase Type", p.get("purchase_type"), "Price", p.getOrDefault("price", ""),
                "Mobile", p.get("mobile"), "Added On", now());
        return one("result", OK);
    }

    private List<Map<String, String>> purchaseData(Map<String, String> p) {
        Catalogue.Provider pr = cat.providerByName("data", p.getOrDefault("company", ""));
        if (pr == null) return one("result", "Unknown data provider");
        if (blank(p.get("mobile"))) return one("result", "The mobile number is missing");
        User u = userById(p.get("userid"));
        // Data purchases read their price from "amount", not "price".
        BigDecimal charge = charge(p, "amount");
        String err = settle(p, u, charge);
        if (err != null) return one("result", err);
        record("data", p, u, charge, "Provider Name", pr.name, "Purchase Type", p.get("purchase_type"), "Mobile Number", p.get("mobile"),
                "Amount", p.getOrDefault("amount", ""), "Addedon", now());
        return one("result", OK);
    }

    private List<Map<String, String>> purchaseDth(Map<String, String> p) {
        Catalogue.Provider pr = cat.providerByName("dth", p.getOrDefault("company", ""));
        if (pr == null) return one("result", "Unknown pay-TV provider");
        if (blank(p.get("smart_card"))) return one("result", "The smart card number is missing");
        User u = userById(p.get("userid"));
        BigDecimal charge = charge(p, "price");
        String err = settle(p, u, charge);
        if (err != null) return one("result", err);
        // The history "Amount" here is the "price" parameter; "Mobile" is stored but is not one of
        // the dth HISTORY keys.
        record("dth", p, u, charge, "Provider Name", pr.name, "Purchase Type", p.get("purchase_type"), "Smart Card", p.get("smart_card"),
                "Amount", p.getOrDefault("price", ""), "Addedon", now(), "Mobile", p.getOrDefault("mobile", ""));
        return one("result", OK);
    }

    private List<Map<String, String>> purchaseElectric(Map<String, String> p) {
        // Looked up by the "ID" that providerRows hands out for electricity.
        Catalogue.Provider pr = cat.electricityById(p.getOrDefault("companyid", ""));
        if (pr == null) return one("result", "Unknown electricity company " + p.get("companyid"));
        if (blank(p.get("meterno"))) return one("result", "The meter number is missing");
        User u = userById(p.get("userid"));
        BigDecimal charge = charge(p, "price");
        String err = settle(p, u, charge);
        if (err != null) return one("result", err);
        // The txn_ref itself is stored as the "Serial Code".
        record("electricity", p, u, charge, "Company Name", pr.name, "Meter No", p.get("meterno"), "Serial Code", p.get("txn_ref"),
                "Price", p.getOrDefault("price", ""), "Added On", now(), "Mobile", p.getOrDefault("mobile", ""));
        return one("result", OK);
    }

    private List<Map<String, String>> purchaseExam(Map<String, String> p) {
        Catalogue.Exam x = cat.exam(p.getOrDefault("examid", ""));
        if (x == null) return one("result", "Unknown exam " + p.get("examid"));
        // Checked before settle, so no money is taken and no txn_ref is used when the exam has no
        // pins left.
        if (cat.pinsLeft(x.id) == 0) return one("result", "No pin left for " + x.name);
        User u = userById(p.get("userid"));
        BigDecimal charge = charge(p, "price");
        String err = settle(p, u, charge);
        if (err != null) return one("result", err);
        // The pin is taken only after payment has succeeded.
        Catalogue.Pin pin = cat.takePin(x.id);
        record("exam", p, u, charge, "University Name", x.university, "Exam Name", x.name, "Serial Code", pin.serial,
                "Exam Code", pin.code, "Price", p.getOrDefault("price", ""), "Added On", now(), "examid", x.id,
                "name", p.getOrDefault("name", ""), "mobile", p.getOrDefault("mobile", ""));
        // The pin is mailed to the email parameter when one is given, otherwise to the account's
        // email.
        String to = blank(p.get("email")) ? u.email : p.get("email");
        mail(to, "Your " + x.university + " " + x.name + " pin", "Exam: " + x.university + " " + x.name
                + "\nPin: " + pin.code + "\nSerial: " + pin.serial + "\nReference: " + p.get("txn_ref"));
        // The reply carries the pin code and serial, unlike the other purchases, which answer with
        // the result alone.
        return List.of(row("result", OK, "Univarsity Name", x.university, "Exam Name", x.name, "Exam Code Price", x.price,
                "Exam Code", pin.code, "Serial Code", pin.serial));
    }

    private List<Map<String, String>> purchaseEvent(Map<String, String> p) {
        Catalogue.Event e = cat.event(p.getOrDefault("event_id", ""));
        if (e == null) return one("result", "Unknown event " + p.get("event_id"));
        // Seat types are matched exactly against the event's seat keys.
        int[] seat = e.seats.get(p.getOrDefault("seat_type", ""));
        if (seat == null) return one("result", "Unknown seat type " + p.get("seat_type"));
        int quantity;
        // A missing or non-numeric quantity becomes 0 and is then refused as invalid.
        try { quantity = Integer.parseInt(p.getOrDefault("quantity", "").trim()); } catch (NumberFormatException ex) { quantity = 0; }
        if (quantity < 1) return one("result", "Invalid quantity");
        if (seat[1] < quantity) return one("result", "Only " + seat[1] + " " + p.get("seat_type") + " seats left");
        User u = userById(p.get("userid"));
        // The event's own prices set the charge, and any discount parameter is ignored: price 5000
        // × 3 seats + convenience "100" gives 15100.00; the long cast keeps price × quantity from
        // overflowing int.
        BigDecimal charge = BigDecimal.valueOf((long) seat[0] * quantity).add(decimal(e.convenience)).setScale(2, RoundingMode.HALF_UP);
        String err = settle(p, u, charge);
        if (err != null) return one("result", err);
        // Seats are taken only after payment has succeeded, and the change shows in later
        // event_by_cat.php rows.
        seat[1] -= quantity;
        // For example, event "7" with txn_ref "T1" gives "EV7-T1".
        String barcode = "EV" + e.id + "-" + p.get("txn_ref");
        record("event", p, u, charge, "Event Name", e.name, "Event Date", p.getOrDefault("date", ""), "Seat Type", p.get("seat_type"),
                "Seat Price", String.valueOf(seat[0]), "Quantity", String.valueOf(quantity), "Added On", now(),
                "event_id", e.id, "Barcode", barcode);
        String to = blank(p.get("email")) ? u.email : p.get("email");
        mail(to, "Your tickets for " + e.name, quantity + " x " + p.get("seat_type") + " for " + e.name + " on " + p.get("date")
                + " at " + e.address + "\nBarcode: " + barcode);
        return one("result", OK);
    }

    private List<Map<String, String>> history(String category, String userid) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> r : purchases.get(category)) {
            // A null userid matches no rows.
            if (!r.get("userid").equals(userid)) continue;
            Map<String, String> out = new LinkedHashMap<>();
            // Copies only the category's HISTORY keys, in that array's order, so the reply has a
            // fixed shape and leaves out txn_ref, charged and the other fields.
            for (String k : HISTORY.get(category)) out.put(k, r.get(k));
            rows.add(out);
        }
        return rows;
    }

    // ---------------------------------------------------------------- web payment stand-in

    private Payment payment(String txnRef) {
        // The first call for a txn_ref fixes its logId and addedOn; later calls return the same
        // object.
        return payments.computeIfAbsent(txnRef, t -> {
            Payment pay = new Payment();
            pay.txnRef = t;
            pay.logId = nextLogId++;
            pay.addedOn = now();
            return pay;
        });
    }

    /** pay.php: stores the pending payment; returns null when txn_ref is missing. */
    synchronized Payment startPayment(Map<String, String> p) {
        String txn = p.getOrDefault("txn_ref", "");
        if (txn.isEmpty()) return null;
        Payment pay = payment(txn);
        // pay.php may be called again for the same txn_ref: it overwrites amount, user and product
        // but keeps approved and the stored answers.
        pay.amount = p.getOrDefault("amount", "");
        pay.userid = p.getOrDefault("userid", "");
        pay.productId = p.getOrDefault("product_id", "");
        pay.product = p.getOrDefault("product_name", "");
        return pay;
    }

    /** getresponse.php with a txn_ref: unpaid (Z6) unless a test approved it; every answer is kept for user_log.php. */
    synchronized Map<String, String> paymentStatus(Map<String, String> p) {
        Payment pay = payment(p.get("txn_ref"));
        // Values from pay.php win; these are used only if the payment was not started through
        // pay.php or left them empty.
        if (pay.userid.isEmpty()) pay.userid = p.getOrDefault("userid", "");
        if (pay.amount.isEmpty()) pay.amount = p.getOrDefault("amount", "");
        // Approved payments answer "00" and all others "Z6", with the descriptions shown here.
        String[] answer = pay.approved ? new String[] {"00", "Approved Successful"} : new String[] {"Z6", "Customer cancellation"};
        // Every poll adds an answer, so asking three times stores three rows.
        pay.answers.add(answer);
        return row("ResponseCode", answer[0], "ResponseDescription", answer[1]);
    }

    synchronized String paymentSummary(String txnRef) {
        Payment pay = payments.get(txnRef);
        // "unknown" means no payment exists for this txn_ref.
        return pay == null ? "unknown" : pay.approved ? "approved" : "not paid";
    }

    /** user_log.php: one row per web payment; a payment left before its status was asked has no stored reply (empty Transaction). */
    private List<Map<String, String>> userLog(String userid) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Payment pay : payments.values()) {
            // Only payments whose stored userid equals the parameter exactly.
            if (!pay.userid.equals(userid)) continue;
            List<Map<String, String>> answers = new ArrayList<>();
            for (String[] a : pay.answers) answers.add(row("ResponseCode", a[0], "ResponseDescription", a[1]));
            // The stored amount is divided by 100 for display, e.g. "150000" shows as "1500.00";
            // an unreadable amount is shown as stored.
            BigDecimal kobo = decimal(pay.amount);
            rows.add(row("Log Id", String.valueOf(pay.logId), "Txn Ref", pay.txnRef,
                    "Amount", kobo == null ? pay.amount : money(kobo.movePointLeft(2)), "Product", pay.product,
                    "Addedon", pay.addedOn, "Transaction", answers.isEmpty() ? "" : BackendServer.jsonList(answers)));
        }
        return rows;
    }

    // ---------------------------------------------------------------- SOAP top-up gateway

    /** Verifies and records one FlexiRecharge/FixRecharge; returns the ResponseDescription ("Successfull" when done). */
    synchronized String recharge(String host, boolean flexi, Map<String, String> f) {
        // Every attempt is logged with all the fields the request sent, failed ones included, with
        // the description it got.
        String desc = verifyRecharge(flexi, f);
        Map<String, String> r = row("Operation", flexi ? "FlexiRecharge" : "FixRecharge", "Host", host);
        r.putAll(f);
        if (desc.equals("Successfull")) {
            String kind = serviceKind(flexi, f.get("SystemServiceID"));
            Catalogue.Provider pr = cat.providerByBatch(kind, f.get("BatchId"));
            r.put("Product", pr.name);
            // Fix recharges take their amount from the catalogue: the provider value at the same
            // index as the batch id, times 100, e.g. batches ["B1","B2"] with values
            // ["500","1000"] and BatchId "B2" give "100000".
            if (!flexi) r.put("Amount", String.valueOf(Integer.parseInt(pr.values.get(pr.batches.indexOf(f.get("BatchId")))) * 100));
        }
        r.put("ResponseDescription", desc);
        r.put("Added On", now());
        recharges.add(r);
        return desc;
    }

    private String verifyRecharge(boolean flexi, Map<String, String> f) {
        // Each LoginId has its own key, which signs that login's requests.
        String key = cat.loginKeys.get(f.get("LoginId"));
        if (key == null) return "Invalid LoginId";
        StringBuilder s = new StringBuilder();
        // The signed text is these fields joined by '|' in this fixed order, then the key; Fix
        // leaves out Amount. Flexi values L,R,B,2,080,500,F,E with key K give
        // "L|R|B|2|080|500|F|E|K"; an absent field appends "null".
        for (String n : new String[] {"LoginId", "RequestId", "BatchId", "SystemServiceID", "ReferalNumber", "Amount", "FromANI", "Email"}) {
            if (flexi || !n.equals("Amount")) s.append(f.get(n)).append('|');
        }
        s.append(key);
        // Compared without regard to case and after trimming, against the checksum of that text.
        if (!checksum(s.toString()).equalsIgnoreCase(f.get("Checksum").trim())) return "Invalid Checksum";
        String kind = serviceKind(flexi, f.get("SystemServiceID"));
        if (kind == null) return "Invalid SystemServiceID";
        if (cat.providerByBatch(kind, f.get("BatchId")) == null) return "Invalid BatchId";
        // The ReferalNumber must not be blank.
        if (f.get("ReferalNumber").trim().isEmpty()) return "Invalid ReferalNumber";
        if (flexi) {
            try {
                // Only Flexi requests carry an amount here, and it must be a positive whole
                // number.
                if (Long.parseLong(f.get("Amount").trim()) <= 0) return "Invalid Amount";
            } catch (NumberFormatException e) {
                return "Invalid Amount";
            }
        }
        return "Successfull";
    }

    /** Flexi: 2 = mobile top-up, 8 = pay-TV, 4 = electricity; Fix: 16 = data bundles. */
    private static String serviceKind(boolean flexi, String service) {
        String s = service == null ? "" : service.trim();
        if (!flexi) return s.equals("16") ? "data" : null;
        return s.equals("2") ? "mobile" : s.equals("8") ? "dth" : s.equals("4") ? "electricity" : null;
    }

    /** md5hex(sha1hex(text as ISO-8859-1)), lower case. */
    static String checksum(String text) {
        try {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(text.getBytes("ISO-8859-1"));
            byte[] md5 = MessageDigest.getInstance("MD5").digest(hex(sha).getBytes("ISO-8859-1"));
            return hex(md5);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Masking with 0xff makes negative bytes print as two digits, e.g. -1 gives "ff".
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    // ---------------------------------------------------------------- SMS gateway and mail

    /** index.aspx: records a sendquickmsg and answers like the gateway. */
    synchronized String sms(Map<String, String> p) {
        // cmd is matched without regard to case.
        if (!"sendquickmsg".equalsIgnoreCase(p.getOrDefault("cmd", ""))) return "ERR: 401: unknown command";
        if (blank(p.get("sendto")) || blank(p.get("message"))) return "ERR: 402: sendto and message are required";
        // A copy of all parameters is stored, with a timestamp added.
        Map<String, String> m = new LinkedHashMap<>(p);
        m.put("Added On", now());
        sms.add(m);
        return "OK: 1";
    }

    private void mail(String to, String subject, String body) {
        mails.add(row("to", to, "subject", subject, "body", body, "Added On", now()));
    }

    // ---------------------------------------------------------------- control API (tests)

    synchronized void createWallet(String kind, String email, String balance, String password, boolean mustChange) {
        Wallet w = new Wallet();
        w.kind = kind;
        w.id = String.valueOf(nextWalletId++);
        w.email = email.trim();
        // The balance is rounded half up to two places, e.g. "10.005" becomes 10.01; an unparsable
        // balance throws NumberFormatException.
        w.balance = new BigDecimal(balance.trim()).setScale(2, RoundingMode.HALF_UP);
        w.password = password;
        w.mustChange = mustChange;
        // A second wallet with the same kind and email replaces the first, and it gets a new id.
        wallets.put(kind + ":" + w.email.toLowerCase(Locale.ROOT), w);
    }

    synchronized void setBlocked(String email, String kind, boolean blocked) {
        // Unlike balance(), the kind is used exactly as given, and a missing wallet throws instead
        // of returning null.
        Wallet w = wallets.get(kind + ":" + email.trim().toLowerCase(Locale.ROOT));
        if (w == null) throw new IllegalArgumentException("no " + label(kind) + " account for " + email);
        w.blocked = blocked;
    }

    synchronized String balance(String email, String kind) {
        Wallet w = wallets.get(kind.toLowerCase(Locale.ROOT) + ":" + email.trim().toLowerCase(Locale.ROOT));
        // Null means there is no such wallet.
        return w == null ? null : money(w.balance);
    }

    synchronized void approvePayment(String txnRef) {
        // Creates the payment if pay.php has not been called yet, so a test can approve it first;
        // settle still requires a matching or empty userid.
        payment(txnRef).approved = true;
    }

    synchronized List<Map<String, String>> payments() {
        List<Map<String, String>> out = new ArrayList<>();
        for (Payment pay : payments.values()) {
            // A payment never polled reports an empty code and description.
            String[] last = pay.answers.isEmpty() ? new String[] {"", ""} : pay.answers.get(pay.answers.size() - 1);
            out.add(row("txn_ref", pay.txnRef, "amount", pay.amount, "userid", pay.userid, "product", pay.product,
                    "product_id", pay.productId, "status", pay.approved ? "approved" : "pending",
                    "answers", String.valueOf(pay.answers.size()), "ResponseCode", last[0], "ResponseDescription", last[1],
                    "Added On", pay.addedOn));
        }
        return snapshot(out);
    }

    synchronized List<Map<String, String>> users() {
        List<Map<String, String>> out = new ArrayList<>();
        for (User u : users.values()) {
            out.add(row("id", u.id, "email", u.email, "mobile", u.mobile, "country_code", u.countryCode, "country", u.country,
                    "login_type", u.loginType, "f_t_id", u.fbId, "Added On", u.addedOn));
        }
        return snapshot(out);
    }

    synchronized List<Map<String, String>> recharges() { return snapshot(recharges); }

    synchronized List<Map<String, String>> smsMessages() { return snapshot(sms); }

    synchronized List<Map<String, String>> mails() { return snapshot(mails); }

    synchronized List<Map<String, String>> purchases(String category) {
        List<Map<String, String>> list = purchases.get(category);
        // Only HISTORY category names are accepted here.
        if (list == null) throw new IllegalArgumentException("category is one of " + HISTORY.keySet());
        return snapshot(list);
    }

    // ---------------------------------------------------------------- helpers

    private static List<Map<String, String>> snapshot(List<Map<String, String>> list) {
        List<Map<String, String>> out = new ArrayList<>();
        // Each map is copied and wrapped read-only, so callers cannot change the store, and later
        // changes to the store do not show in the copy.
        for (Map<String, String> m : list) out.add(Collections.unmodifiableMap(new LinkedHashMap<>(m)));
        return Collections.unmodifiableList(out);
    }

    static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        // A trailing key without a value is dropped and null values become "", e.g. row("a", null,
        // "b") gives {a=""}.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    private static List<Map<String, String>> one(String key, String value) {
        return List.of(row(key, value));
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Trims the text and gives null for null or unparsable text, instead of throwing.
     */
    private static BigDecimal decimal(String s) {
        try {
            return s == null ? null : new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String money(BigDecimal b) {
        // Rounds half up to two places and never uses exponent form, e.g. 12.345 gives "12.35" and
        // 1E+3 gives "1000.00".
        return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String now() {
        // Local wall-clock time, in the STAMP format.
        return LocalDateTime.now().format(STAMP);
    }
}
