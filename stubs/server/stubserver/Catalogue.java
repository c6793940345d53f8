// Small working replacement of the app's servers (PHP backend, web payment stand-in, SOAP top-up gateway, SMS gateway, vendor page), for tests and the start command: the seed catalogue read from seed.txt.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The products the servers know. Event seats and exam pins change as they are sold (guarded by Backend's lock). */
final class Catalogue {

    /** A mobile operator, data provider, pay-TV provider or electricity company. */
    static final class Provider {
        String id, name, fee;   // fee: naira, may have kobo ("52.50")
        int premium, agent, credit;
        final List<String> values = new ArrayList<>();
        final List<String> batches = new ArrayList<>();
        final List<String> soldOut = new ArrayList<>();   // electricity values with no prepaid code left ("value:batch:0")
    }

    static final class Event {
        String id, category, name, address, startDate, endDate, startTime, endTime, convenience, image;
        /** seat class ("Regular", "VIP", "VVIP") -> {price, seats left} */
        final Map<String, int[]> seats = new LinkedHashMap<>();
    }

    static final class Exam {
        String id, university, name, code, price, convenience;
        int premium, agent, credit;
    }

    static final class Pin {
        String examId, code, serial;
        boolean sold;
    }

    static final String[] SEAT_CLASSES = {"Regular", "VIP", "VVIP"};

    final Map<String, String> loginKeys = new LinkedHashMap<>();
    final List<String[]> currencies = new ArrayList<>();
    final Map<String, List<Provider>> providers = new LinkedHashMap<>();
    final List<String[]> categories = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    final List<Exam> exams = new ArrayList<>();
    final List<Pin> pins = new ArrayList<>();

    Catalogue() {
        for (String k : new String[] {"mobile", "data", "dth", "electricity"}) providers.put(k, new ArrayList<>());
    }

    /** Reads seed.txt: system property stubserver.seed, the class path, or stubs/server/stubserver/seed.txt from the working directory up. */
    static Catalogue load() {
        try {
            String prop = System.getProperty("stubserver.seed");
            if (prop != null) return parse(Files.readString(Paths.get(prop)));
            try (InputStream in = Catalogue.class.getResourceAsStream("seed.txt")) {
                if (in != null) return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
                for (String rel : new String[] {"stubs/server/stubserver/seed.txt", "main/stubs/server/stubserver/seed.txt"}) {
                    Path p = dir.resolve(rel);
                    if (Files.isRegularFile(p)) return parse(Files.readString(p));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the stub server's seed.txt", e);
        }
        throw new IllegalStateException("stub server seed.txt not found (set -Dstubserver.seed=path)");
    }

    static Catalogue parse(String text) {
        Catalogue c = new Catalogue();
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            switch (f[0]) {
                case "login": c.loginKeys.put(f[1], f[2]); break;
                case "currency": c.currencies.add(new String[] {f[1], f[2]}); break;
                case "mobile": case "data": case "dth": {
                    Provider p = provider(null, f, 1);
                    c.providers.get(f[0]).add(p);
                    break;
                }
                case "electricity": c.providers.get("electricity").add(provider(f[1], f, 2)); break;
                case "category": c.categories.add(new String[] {f[1], f[2]}); break;
                case "event": {
                    Event e = new Event();
                    e.id = f[1]; e.category = f[2]; e.name = f[3]; e.address = f[4];
                    e.startDate = f[5]; e.endDate = f[6]; e.startTime = f[7]; e.endTime = f[8];
                    for (int i = 0; i < 3; i++) {
                        String[] ps = f[9 + i].split(":");
                        e.seats.put(SEAT_CLASSES[i], new int[] {Integer.parseInt(ps[0]), Integer.parseInt(ps[1])});
                    }
                    e.convenience = f[12]; e.image = f[13];
                    c.events.add(e);
                    break;
                }
                case "exam": {
                    Exam x = new Exam();
                    x.id = f[1]; x.university = f[2]; x.name = f[3]; x.code = f[4]; x.price = f[5]; x.convenience = f[6];
                    x.premium = Integer.parseInt(f[7]); x.agent = Integer.parseInt(f[8]); x.credit = Integer.parseInt(f[9]);
                    c.exams.add(x);
                    break;
                }
                case "pin": {
                    Pin p = new Pin();
                    p.examId = f[1]; p.code = f[2]; p.serial = f[3];
                    c.pins.add(p);
                    break;
                }
                default: throw new IllegalArgumentException("seed.txt: unknown record " + line);
            }
        }
        return c;
    }

    /** Fields from index i: name, fee, premium, agent, credit, then batch list (mobile) or value:batch list. */
    private static Provider provider(String id, String[] f, int i) {
        Provider p = new Provider();
        p.id = id; p.name = f[i];
        p.fee = f[i + 1];
        p.premium = Integer.parseInt(f[i + 2]);
        p.agent = Integer.parseInt(f[i + 3]);
        p.credit = Integer.parseInt(f[i + 4]);
        for (String item : f[i + 5].split(",")) {
            String[] vb = item.trim().split(":");
            if (vb.length >= 2) { p.values.add(vb[0]); p.batches.add(vb[1]); } else p.batches.add(vb[0]);
            if (vb.length == 3 && vb[2].equals("0")) p.soldOut.add(vb[0]);
        }
        return p;
    }

    Provider providerByName(String kind, String name) {
        for (Provider p : providers.get(kind)) if (p.name.equals(name)) return p;
        return null;
    }

    Provider providerByBatch(String kind, String batch) {
        for (Provider p : providers.get(kind)) if (p.batches.contains(batch)) return p;
        return null;
    }

    Provider electricityById(String id) {
        for (Provider p : providers.get("electricity")) if (p.id.equals(id)) return p;
        return null;
    }

    Event event(String id) {
        for (Event e : events) if (e.id.equals(id)) return e;
        return null;
    }

    Exam exam(String id) {
        for (Exam x : exams) if (x.id.equals(id)) return x;
        return null;
    }

    int pinsLeft(String examId) {
        int n = 0;
        for (Pin p : pins) if (p.examId.equals(examId) && !p.sold) n++;
        return n;
    }

    Pin takePin(String examId) {
        for (Pin p : pins) if (p.examId.equals(examId) && !p.sold) { p.sold = true; return p; }
        return null;
    }
}
