/*
 * A stand-in for the app's two servers, written for running and testing the app here: the account
 * and gallery API (Constants.SERVER, POST /<Action>, replies {"RetState","Msg","Data"}) and the
 * stitching service (Constants.PanoSERVER, POST /stitch/pano.ashx, replies {"status","o"}), on one
 * local port. It keeps its own state in memory (accounts, logins, panos, tours) and the images it
 * makes or receives in a temp folder, served by GET: /P/<PanoSN>.jpg (2:1 pano), /N/<PanoSN>.jpg
 * (thumbnail), /A/<name>.jpg (avatar). A pano and its thumbnail differ only by /P/ and /N/, the
 * pairing the app's SDCardUtil.getImageName2 undoes. Stitching is not rebuilt: the shots are laid
 * side by side into a 2:1 JPEG. As a licence server it refuses every lens code, and a login never
 * holds a lens.
 */
package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ReplacementServer {

    /** Actions that act for an account: DoAccountID and UserKey must match a login (else RetState 3). */
    private static final Set<String> KEYED = Set.of("EditProfile", "EditPhoto", "lenscode_activate",
            "MyGalleryList", "MyTourList", "CreatePanoInfo", "CreateTourInfo", "TourUploadBatch",
            "EditTourInfo", "DeletePano", "DeleteTour", "UpdateTourPano", "EditPanoInfo");

    /** The account as the app's TestGson reads it; the field names are the wire names. */
    static class Account {
        int AccountID;
        String NickName, Email, ContactEmail, Photo, UserKey, PanoLogoUrl = "";
        int PanoCount, TourCount, ViewCount, PanoLogoType;
        Boolean HasLensCode = false;
        List<Object> CameraLensList = new ArrayList<Object>();
        transient String password;
        transient int photos;
    }

    /** A pano as the app's PanoNet reads it. */
    static class Pano {
        String PanoID, PanoSN, LocalPanoID, Guid, AuthorName, PanoName, PanoDetail, GisX, GisY, Address;
        String Thumbnail, PanoPath, PanoPathSmall, PanoUrl, Html5Link, FlashLink, SharePwd;
        String ShootTime, CreateTime, ModifyTime;
        int AccountID, IsPublic, VisitCount, Uploaded = 3;
        transient String infoUrl;
        transient int polls;
        transient boolean done;
    }

    /** A tour as the app's TourView reads it; no Uuid, which the tour player takes for a local tour. */
    static class Tour {
        int TourID, AccountID, TourType, PanoCount, ViewCount, IsPublic, Uploaded = 3;
        String TourSN, LocalTourID, TourName, TourDetail, HouseName, HouseArea, HouseType;
        String PanoList, TourFacePano, Html5Link, FlashLink, SharePwd, CreateTime, ModifyTime;
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    private final Map<String, Integer> logins = new HashMap<String, Integer>();
    private final List<Pano> panos = new ArrayList<Pano>();
    private final List<Tour> tours = new ArrayList<Tour>();
    private int nextPanoId = 1, nextTourId = 1;
    private String appVersion = "1.0.0";
    private final HttpServer http;
    private final ExecutorService pool;
    private final Path folder;

    private ReplacementServer(int port) throws IOException {
        folder = Files.createTempDirectory("replacement-server");
        for (String sub : new String[] { "P", "N", "A" }) {
            Files.createDirectories(folder.resolve(sub));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "replacement-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static ReplacementServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        try {
            return new ReplacementServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the replacement server", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /**
     * The release AppNewVersion answers (MoreActivity compares "x.y.z" with its own 1.0.0); it is
     * 1.0.0, the app's own version, until a newer one is published here.
     */
    public synchronized void setAppVersion(String version) {
        appVersion = version;
    }

    public static void main(String[] args) {
        ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println(server.url());
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        String type = "application/json; charset=UTF-8";
        byte[] reply;
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (file.startsWith(folder) && Files.isRegularFile(file)) {
                    type = "image/jpeg";
                    reply = Files.readAllBytes(file);
                } else {
                    code = 404;
                    reply = "not found".getBytes(StandardCharsets.UTF_8);
                }
            } else {
                Map<String, String> params = new HashMap<String, String>();
                Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
                readBody(exchange, params, files);
                boolean stitching = path.equals("/stitch/pano.ashx");
                String text;
                synchronized (this) {
                    try {
                        text = stitching ? stitchService(params, files) : api(path.substring(1), params, files);
                    } catch (RuntimeException e) {
                        // A request it cannot read (e.g. TourUploadBatch's Data not a JSON array).
                        text = stitching ? stitchReply("2", Map.of()) : reply(2, "Bad request: " + e, null);
                    }
                }
                reply = text.getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** Reads a form-urlencoded or multipart/form-data body into params and files (by field name). */
    private static void readBody(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> files)
            throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (contentType.startsWith("multipart/") && boundary.find()) {
            // ISO-8859-1 maps bytes to chars one to one, so file parts come back unchanged.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + boundary.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                String name = split < 0 ? null : attribute(part.substring(0, split), "name");
                if (name == null) {
                    continue;
                }
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (attribute(part.substring(0, split), "filename") != null) {
                    files.put(name, bytes);
                } else {
                    params.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static String attribute(String head, String key) {
        Matcher matcher = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return matcher.find() ? matcher.group(1) : null;
    }

    // ---- Constants.SERVER: POST /<Action> ----

    private String api(String action, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        Account me = accounts.get(toInt(p.get("DoAccountID"), 0));
        if (me != null && !Integer.valueOf(me.AccountID).equals(logins.get(p.get("UserKey")))) {
            me = null;
        }
        if (KEYED.contains(action) && me == null) {
            return reply(3, "Please log in again", null);
        }
        switch (action) {
        case "Login": {
            Account account = accountNamed(p.get("Account"));
            if (account == null || !account.password.equals(p.get("PassWord"))) {
                return reply(0, "Wrong account or password", null);
            }
            account.UserKey = token(32);
            logins.put(account.UserKey, account.AccountID);
            return reply(1, "", counted(account));
        }
        case "Register": {
            String name = p.get("Account");
            if (isEmpty(name) || isEmpty(p.get("PassWord"))) {
                return reply(0, "Account and password are needed", null);
            }
            if (accountNamed(name) != null) {
                return reply(0, "This account already exists", null);
            }
            Account account = new Account();
            account.AccountID = accounts.size() + 1;
            account.NickName = isEmpty(p.get("NickName")) ? name : p.get("NickName");
            account.Email = name;
            account.ContactEmail = name;
            account.password = p.get("PassWord");
            account.Photo = saveJpeg(picture(null, 96, 96), "A/" + account.AccountID + ".jpg");
            accounts.put(account.AccountID, account);
            return reply(1, "Registered", null);
        }
        case "ForgotPassword":
            return accountNamed(p.get("Email")) == null ? reply(0, "No account has this e-mail", null)
                    : reply(1, "Password reminder accepted for " + p.get("Email"), null);
        case "EditProfile":
            if (isEmpty(p.get("NickName"))) {
                return reply(0, "The nickname is empty", null);
            }
            me.NickName = p.get("NickName");
            return reply(1, "", null);
        case "EditPhoto": {
            BufferedImage photo = files.isEmpty() ? null
                    : ImageIO.read(new ByteArrayInputStream(files.values().iterator().next()));
            if (photo == null) {
                return reply(0, "No picture was sent", null);
            }
            String name = "A/" + me.AccountID + "_" + (++me.photos) + ".jpg";
            me.Photo = saveJpeg(picture(photo, photo.getWidth(), photo.getHeight()), name);
            return reply(1, "", Map.of("Photo", me.Photo));
        }
        case "lenscode_activate":
            return reply(0, "This lens code cannot be activated", null);
        case "AppNewVersion":
            return reply(1, "", Map.of("Version", appVersion, "UpdateInfo", "The current release is " + appVersion));
        case "GalleryList":
            return reply(1, "", page(panosOf(-1, true), p));
        case "MyGalleryList":
            return reply(1, "", page(panosOf(me.AccountID, false), p));
        case "TourList":
            return reply(1, "", page(toursOf(-1, true), p));
        case "MyTourList":
            return reply(1, "", page(toursOf(me.AccountID, false), p));
        case "PanoInfo": {
            Pano pano = findPano(p.get("PanoID"), -1);
            return pano == null ? reply(0, "No such pano", null) : reply(1, "", shown(pano));
        }
        case "TourPanoData": {
            Tour tour = findTour(p.get("TourSN"), -1);
            return tour == null ? reply(0, "No such tour", null) : reply(1, "", panosIn(tour));
        }
        case "updatetourandpanovisitcount": {
            if ("1".equals(p.get("Type"))) {
                Tour tour = findTour(p.get("ID"), -1);
                if (tour == null) {
                    return reply(0, "No such tour", null);
                }
                tour.ViewCount++;
            } else {
                Pano pano = findPano(p.get("ID"), -1);
                if (pano == null) {
                    return reply(0, "No such pano", null);
                }
                pano.VisitCount++;
            }
            return reply(1, "", null);
        }
        case "CreatePanoID":
        case "CreatePanoInfo": {
            Account owner = action.equals("CreatePanoID") ? accounts.get(toInt(p.get("DoAccountID"), 0)) : me;
            if (owner == null) {
                return reply(0, "No such account", null);
            }
            String localId = isEmpty(p.get("LocalPanoID")) ? p.get("PanoStoreID") : p.get("LocalPanoID");
            Pano pano = isEmpty(localId) ? null : findPano(localId, owner.AccountID);
            if (pano == null) {
                pano = newPano(owner.AccountID, isEmpty(localId) ? token(16) : localId);
            }
            if (action.equals("CreatePanoInfo")) {
                editPano(pano, p);
                pano.Thumbnail = or(p.get("Thumbnail"), pano.Thumbnail);
                pano.PanoPath = or(p.get("Pano4kT2kUrl"), pano.PanoPath);
                pano.PanoPathSmall = or(p.get("Pano2kT1kUrl"), pano.PanoPathSmall);
                pano.PanoUrl = pano.PanoPathSmall;
                pano.ShootTime = isEmpty(p.get("ShootTime")) ? pano.ShootTime : p.get("ShootTime").replace('/', '-');
                pano.done = !isEmpty(pano.Thumbnail) && !isEmpty(pano.PanoPathSmall);
            }
            return reply(1, "", shown(pano));
        }
        case "EditPanoInfo": {
            Pano pano = findPano(p.get("PanoID"), me.AccountID);
            if (pano == null) {
                return reply(0, "No such pano", null);
            }
            editPano(pano, p);
            return reply(1, "", shown(pano));
        }
        case "DeletePano": {
            Pano pano = findPano(p.get("PanoID"), me.AccountID);
            if (pano == null) {
                return reply(0, "No such pano", null);
            }
            panos.remove(pano);
            return reply(1, "", null);
        }
        case "CreateTourInfo": {
            Tour tour = findTour(p.get("LocalTourID"), me.AccountID);
            return reply(1, "", shown(editTour(tour != null ? tour : newTour(me.AccountID, p.get("LocalTourID")), p)));
        }
        case "TourUploadBatch": {
            List<Tour> synced = new ArrayList<Tour>();
            for (JsonElement element : JsonParser.parseString(String.valueOf(p.get("Data"))).getAsJsonArray()) {
                Map<String, String> fields = new HashMap<String, String>();
                element.getAsJsonObject().entrySet().forEach(entry -> {
                    if (entry.getValue().isJsonPrimitive()) {
                        fields.put(entry.getKey(), entry.getValue().getAsString());
                    }
                });
                String localId = isEmpty(fields.get("LocalTourID")) ? fields.get("Uuid") : fields.get("LocalTourID");
                Tour tour = findTour(fields.get("TourID"), me.AccountID);
                if (tour == null) {
                    tour = findTour(localId, me.AccountID);
                }
                synced.add(shown(editTour(tour != null ? tour : newTour(me.AccountID, localId), fields)));
            }
            return reply(1, "", synced);
        }
        case "EditTourInfo":
        case "UpdateTourPano":
        case "DeleteTour": {
            String id = p.containsKey("TourID") ? p.get("TourID") : p.get("tourID");
            Tour tour = findTour(id, me.AccountID);
            if (tour == null) {
                tour = findTour(p.get("LocalTourID"), me.AccountID);
            }
            if (tour == null) {
                return reply(0, "No such tour", null);
            }
            if (action.equals("DeleteTour")) {
                tours.remove(tour);
                return reply(1, "", null);
            }
            return reply(1, "", shown(editTour(tour, p)));
        }
        default:
            return reply(2, "Unknown action " + action, null);
        }
    }

    private String reply(int state, String message, Object data) {
        return "{\"RetState\":" + state + ",\"Msg\":" + gson.toJson(message) + ",\"Data\":" + gson.toJson(data) + "}";
    }

    private Account accountNamed(String name) {
        for (Account account : accounts.values()) {
            if (account.Email.equals(name)) {
                return account;
            }
        }
        return null;
    }

    /** The account with its counts as they stand now. */
    private Account counted(Account account) {
        account.PanoCount = panosOf(account.AccountID, false).size();
        account.TourCount = 0;
        account.ViewCount = 0;
        for (Pano pano : panosOf(account.AccountID, false)) {
            account.ViewCount += pano.VisitCount;
        }
        for (Tour tour : toursOf(account.AccountID, false)) {
            account.TourCount++;
            account.ViewCount += tour.ViewCount;
        }
        return account;
    }

    /** Finished panos of one account (or of all, owner -1), optionally only the published ones, newest first. */
    private List<Pano> panosOf(int owner, boolean published) {
        List<Pano> list = new ArrayList<Pano>();
        for (Pano pano : panos) {
            if (pano.done && (owner < 0 || pano.AccountID == owner) && (!published || pano.IsPublic == 1)) {
                list.add(shown(pano));
            }
        }
        list.sort(Comparator.comparing((Pano pano) -> pano.ShootTime)
                .thenComparing(pano -> Integer.parseInt(pano.PanoID)).reversed());
        return list;
    }

    private List<Tour> toursOf(int owner, boolean published) {
        List<Tour> list = new ArrayList<Tour>();
        for (Tour tour : tours) {
            if ((owner < 0 || tour.AccountID == owner) && (!published || tour.IsPublic == 1)) {
                list.add(shown(tour));
            }
        }
        list.sort(Comparator.comparing((Tour tour) -> tour.CreateTime)
                .thenComparing(tour -> tour.TourID).reversed());
        return list;
    }

    /** One page (Pagesize, Pageindex from 1); Pagesize 0 means all, past the end an empty list. */
    private static <T> List<T> page(List<T> list, Map<String, String> p) {
        int size = toInt(p.get("Pagesize"), 0);
        int from = size <= 0 ? 0 : (Math.max(toInt(p.get("Pageindex"), 1), 1) - 1) * size;
        int to = size <= 0 ? list.size() : Math.min(from + size, list.size());
        return from >= list.size() ? new ArrayList<T>() : list.subList(from, to);
    }

    /** A pano by its PanoID or its stitching id (LocalPanoID), of one owner or of anyone (-1). */
    private Pano findPano(String id, int owner) {
        for (Pano pano : panos) {
            if ((pano.PanoID.equals(id) || pano.LocalPanoID.equals(id)) && (owner < 0 || pano.AccountID == owner)) {
                return pano;
            }
        }
        return null;
    }

    /** A tour by its TourID, TourSN or LocalTourID, of one owner or of anyone (-1). */
    private Tour findTour(String id, int owner) {
        for (Tour tour : tours) {
            if ((String.valueOf(tour.TourID).equals(id) || tour.TourSN.equals(id) || tour.LocalTourID.equals(id))
                    && (owner < 0 || tour.AccountID == owner)) {
                return tour;
            }
        }
        return null;
    }

    /** The finished panos a tour's PanoList names, in its order. */
    private List<Pano> panosIn(Tour tour) {
        List<Pano> list = new ArrayList<Pano>();
        for (String id : String.valueOf(tour.PanoList).split(",")) {
            Pano pano = findPano(id.trim(), -1);
            if (pano != null && pano.done) {
                list.add(shown(pano));
            }
        }
        return list;
    }

    private Pano shown(Pano pano) {
        pano.AuthorName = accounts.get(pano.AccountID).NickName;
        return pano;
    }

    private Tour shown(Tour tour) {
        List<Pano> in = panosIn(tour);
        tour.PanoCount = in.size();
        tour.TourFacePano = in.isEmpty() ? null : in.get(0).Thumbnail;
        return tour;
    }

    private Pano newPano(int owner, String localId) {
        Pano pano = new Pano();
        pano.PanoID = String.valueOf(nextPanoId++);
        pano.PanoSN = token(10);
        pano.LocalPanoID = localId;
        pano.AccountID = owner;
        pano.Html5Link = url() + "/sharepano/" + pano.PanoSN;
        pano.FlashLink = url() + "/flash/sharepano/" + pano.PanoSN;
        pano.infoUrl = url() + "/panoinfo/" + pano.PanoSN;
        pano.SharePwd = String.format("%04d", random.nextInt(10000));
        pano.ShootTime = pano.CreateTime = pano.ModifyTime = timeFormat.format(new Date());
        panos.add(pano);
        return pano;
    }

    private void editPano(Pano pano, Map<String, String> p) {
        pano.PanoName = or(p.get("PanoName"), pano.PanoName);
        pano.PanoDetail = or(p.get("PanoDetail"), pano.PanoDetail);
        pano.IsPublic = toInt(p.get("IsPublic"), pano.IsPublic);
        pano.GisX = or(p.get("GisX"), pano.GisX);
        pano.GisY = or(p.get("GisY"), pano.GisY);
        pano.Address = or(p.get("Address"), pano.Address);
        pano.ModifyTime = timeFormat.format(new Date());
    }

    private Tour newTour(int owner, String localId) {
        Tour tour = new Tour();
        tour.TourID = nextTourId++;
        tour.TourSN = token(10);
        tour.LocalTourID = isEmpty(localId) ? UUID.randomUUID().toString() : localId;
        tour.AccountID = owner;
        tour.Html5Link = url() + "/sharetour/" + tour.TourSN;
        tour.FlashLink = url() + "/flash/sharetour/" + tour.TourSN;
        tour.SharePwd = String.format("%04d", random.nextInt(10000));
        tour.CreateTime = timeFormat.format(new Date());
        tours.add(tour);
        return tour;
    }

    /** Takes the tour fields a request carries; the others stay. */
    private Tour editTour(Tour tour, Map<String, String> p) {
        tour.TourName = or(p.get("TourName"), tour.TourName);
        tour.TourDetail = or(p.get("TourDetail"), tour.TourDetail);
        tour.TourType = toInt(p.get("TourType"), tour.TourType);
        tour.HouseName = or(p.get("HouseName"), tour.HouseName);
        tour.HouseArea = or(p.get("HouseArea"), tour.HouseArea);
        tour.HouseType = or(p.get("HouseType"), tour.HouseType);
        tour.IsPublic = toInt(p.get("IsPublic"), tour.IsPublic);
        tour.PanoList = or(p.get("PanoList"), tour.PanoList);
        tour.ModifyTime = timeFormat.format(new Date());
        return tour;
    }

    // ---- Constants.PanoSERVER: POST /stitch/pano.ashx ----

    private String stitchService(Map<String, String> p, Map<String, byte[]> files) throws IOException {
        String action = String.valueOf(p.get("action"));
        if (action.equals("panoprogresspano")) {
            Pano pano = null;
            for (Pano each : panos) {
                if (each.LocalPanoID.equals(p.get("panoid"))) {
                    pano = each;
                }
            }
            if (pano == null || pano.Thumbnail == null) {
                return stitchReply("-1", Map.of());
            }
            if (!pano.done && pano.polls++ == 0) {
                return stitchReply("0", Map.of("panoid", pano.LocalPanoID));
            }
            pano.done = true;
            return stitchReply("1", result(pano));
        }
        boolean stitch = action.equals("stitchpano");
        if (!stitch && !action.equals("uploadpano")) {
            return stitchReply("-1", Map.of());
        }
        int owner = toInt(p.get(stitch ? "accountid" : "DoAccountID"), 0);
        String key = p.get(stitch ? "userkey" : "UserKey");
        if (!accounts.containsKey(owner) || !Integer.valueOf(owner).equals(logins.get(key))) {
            return stitchReply("3", Map.of());
        }
        List<BufferedImage> shots = new ArrayList<BufferedImage>();
        for (String name : stitch ? new String[] { "file1", "file2", "file3", "file4" } : new String[] { "file" }) {
            if (files.containsKey(name)) {
                shots.add(ImageIO.read(new ByteArrayInputStream(files.get(name))));
            }
        }
        if (shots.isEmpty() || shots.contains(null)) {
            return stitchReply("2", Map.of());
        }
        BufferedImage image = picture(shots.get(0), shots.get(0).getWidth(), shots.get(0).getHeight());
        if (stitch) {
            // The stand-in for stitching: the shots side by side on one 2:1 picture.
            image = picture(null, 2048, 1024);
            Graphics2D graphics = image.createGraphics();
            int width = 2048 / shots.size();
            for (int i = 0; i < shots.size(); i++) {
                graphics.drawImage(shots.get(i), i * width, 0, width, 1024, null);
            }
            graphics.dispose();
        }
        Pano pano = newPano(owner, token(16));
        pano.Guid = p.get("guid");
        pano.PanoName = stitch ? p.get("name") : p.get("panoname");
        pano.PanoDetail = stitch ? "" : p.get("panodesc");
        pano.IsPublic = toInt(p.get(stitch ? "ispublic" : "IsPublic"), 0);
        pano.GisX = p.get("x");
        pano.GisY = p.get("y");
        pano.PanoPath = pano.PanoPathSmall = pano.PanoUrl = saveJpeg(image, "P/" + pano.PanoSN + ".jpg");
        pano.Thumbnail = saveJpeg(picture(image, 400, 200), "N/" + pano.PanoSN + ".jpg");
        pano.done = !stitch;
        return stitchReply(stitch ? "0" : "1", result(pano));
    }

    private String stitchReply(String status, Map<String, String> o) {
        return gson.toJson(Map.of("status", status, "o", o));
    }

    /** The "o" of a finished pano. */
    private static Map<String, String> result(Pano pano) {
        Map<String, String> o = new LinkedHashMap<String, String>();
        o.put("panoid", pano.LocalPanoID);
        o.put("ID", pano.PanoID);
        o.put("PanoSN", pano.PanoSN);
        o.put("thumbnailUrl", pano.Thumbnail);
        o.put("pano4kT2kUrl", pano.PanoPath);
        o.put("pano2kT1kUrl", pano.PanoPathSmall);
        o.put("infoUrl", pano.infoUrl);
        o.put("Html5Link", pano.Html5Link);
        o.put("FlashLink", pano.FlashLink);
        o.put("SharePwd", pano.SharePwd);
        return o;
    }

    // ---- helpers ----

    /** A grey RGB picture (what JPEG takes) of the given size, with the source scaled onto it if there is one. */
    private static BufferedImage picture(BufferedImage source, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.GRAY);
        graphics.fillRect(0, 0, width, height);
        if (source != null) {
            graphics.drawImage(source, 0, 0, width, height, null);
        }
        graphics.dispose();
        return image;
    }

    /** Writes the image under the folder and gives its URL. */
    private String saveJpeg(BufferedImage image, String name) throws IOException {
        ImageIO.write(image, "jpg", folder.resolve(name).toFile());
        return url() + "/" + name;
    }

    private String token(int length) {
        StringBuilder text = new StringBuilder();
        while (text.length() < length) {
            text.append(Integer.toHexString(random.nextInt(16)));
        }
        return text.toString();
    }

    private static String or(String value, String old) {
        return value != null ? value : old;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static int toInt(String value, int otherwise) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }
}
