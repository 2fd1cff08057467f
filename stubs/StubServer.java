// Stand-in for the servers that the launcher calls, which have no counterpart here: the sign-in
// service (auth.example), the game's web server (mc.server.example, game.server.example), the
// Minecraft server's status ping (mc.server.example:25565), and the Mojang and NeoForge hosts that
// the FlowUpdater stand-in downloads Minecraft 1.21.1 and NeoForge 21.1.228 from.
// Run from the project's folder as `java stubs/StubServer.java`; stubs/hosts points those names here.
// It serves HTTPS on 443 with a self-signed certificate that it makes in stubs/stub.p12 where missing.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URI;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.tools.ToolProvider;

/**
 * Reads the player limit and accounts from stubs/data.properties and any saved tokens from
 * sessions.properties. It then builds the game files in memory. They are served with the JSON
 * endpoints over HTTPS on the loopback address, while a second loop answers the status ping on
 * 25565 with one thread per connection.
 */
public class StubServer {
    static final Path STUBS = Path.of("stubs");
    static final String PASSWORD = "changeit";
    static final String[] HOSTS = {"auth.example", "mc.server.example", "game.server.example", "piston-meta.mojang.com",
            "piston-data.mojang.com", "libraries.minecraft.net", "resources.download.minecraft.net", "maven.neoforged.net"};
    static final String VERSION = "1.21.1";
    static final String NEOFORGE = "21.1.228";

    record Account(String email, String password, String username, String uuid) {}

    static final List<Account> accounts = new ArrayList<>();
    static int maxPlayers;
    /** The tokens given out, and whose they are: the accounts signed in; kept in stubs/sessions.properties. */
    static final Map<String, Account> tokens = new ConcurrentHashMap<>();
    static final Path SESSIONS = STUBS.resolve("sessions.properties");
    /** The Minecraft and NeoForge stand-in files, by address path. */
    static final Map<String, byte[]> files = new HashMap<>();

    public static void main(String[] args) throws Exception {
        final Properties data = new Properties();
        try (Reader reader = Files.newBufferedReader(STUBS.resolve("data.properties"))) {
            data.load(reader);
        }
        maxPlayers = Integer.parseInt(data.getProperty("max_players"));
        for (int i = 1; data.getProperty("account." + i) != null; i++) {
            final String[] parts = data.getProperty("account." + i).trim().split("\\s+");
            accounts.add(new Account(parts[0], parts[1], parts[2], parts[3]));
        }
        if (Files.exists(SESSIONS)) {
            final Properties sessions = new Properties();
            try (Reader reader = Files.newBufferedReader(SESSIONS)) {
                sessions.load(reader);
            }
            sessions.forEach((token, account) -> tokens.put((String) token, accounts.get(Integer.parseInt((String) account))));
        }
        buildGameFiles();

        final HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", StubServer::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        final ServerSocket ping = new ServerSocket(25565, 50, InetAddress.getLoopbackAddress());
        System.out.println("Stand-in servers ready: HTTPS on 443, Server List Ping on 25565");
        while (true) {
            final Socket socket = ping.accept();
            new Thread(() -> serverListPing(socket)).start();
        }
    }

    static SSLContext sslContext() throws Exception {
        final Path keyStoreFile = STUBS.resolve("stub.p12");
        if (Files.notExists(keyStoreFile)) {
            final StringBuilder san = new StringBuilder("SAN=");
            for (String host : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(host);
            final Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stub", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", keyStoreFile.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    static void handle(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final Matcher skin = Pattern.compile("/skin/([^/]+)/head/(\\d+)").matcher(path);
        try {
            if (path.equals("/api/login") && exchange.getRequestMethod().equals("POST")) {
                final String email = jsonString(body, "email");
                final String password = jsonString(body, "password");
                final Account account = accounts.stream().filter(a -> a.email().equals(email) && a.password().equals(password)).findFirst().orElse(null);
                if (account == null) send(exchange, 401, "application/json", "{\"error\":\"Invalid credentials\"}");
                else sendSession(exchange, account);
            } else if (path.equals("/api/refresh") && exchange.getRequestMethod().equals("POST")) {
                final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                final Account account = authorization == null || !authorization.startsWith("Bearer ") ? null : tokens.remove(authorization.substring(7));
                if (account == null) send(exchange, 401, "application/json", "{\"error\":\"Invalid token\"}");
                else sendSession(exchange, account);
            } else if (path.equals("/api/news")) {
                send(exchange, 200, "application/json", Files.readAllBytes(STUBS.resolve("news.json")));
            } else if (path.equals("/api/mods")) {
                final StringBuilder json = new StringBuilder("{\"mods\":[");
                try (var mods = Files.list(STUBS.resolve("mods"))) {
                    for (Path mod : mods.sorted().toList()) {
                        final byte[] bytes = Files.readAllBytes(mod);
                        final String name = mod.getFileName().toString();
                        json.append(json.length() > 9 ? "," : "").append(String.format("{\"name\":\"%s\",\"downloadURL\":\"https://game.server.example/mods/%s\",\"sha1\":\"%s\",\"size\":%d}", name, name, sha1(bytes), bytes.length));
                    }
                }
                send(exchange, 200, "application/json", json.append("]}").toString());
            } else if (path.startsWith("/mods/") && Files.isRegularFile(STUBS.resolve("mods").resolve(path.substring(6)).normalize()) && !path.contains("..")) {
                send(exchange, 200, "application/java-archive", Files.readAllBytes(STUBS.resolve("mods").resolve(path.substring(6))));
            } else if (skin.matches()) {
                // A square head of 8 x factor pixels, its colour drawn from the uuid
                final int size = 8 * Math.min(Integer.parseInt(skin.group(2)), 64);
                final BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
                final Graphics2D graphics = image.createGraphics();
                graphics.setColor(new Color(UUID.nameUUIDFromBytes(skin.group(1).getBytes(StandardCharsets.UTF_8)).hashCode() & 0xFFFFFF));
                graphics.fillRect(0, 0, size, size);
                graphics.dispose();
                send(exchange, 200, "image/png", png(image));
            } else if (path.startsWith("/news/") && path.endsWith(".png")) {
                final BufferedImage image = new BufferedImage(800, 300, BufferedImage.TYPE_INT_RGB);
                final Graphics2D graphics = image.createGraphics();
                graphics.setPaint(new GradientPaint(0, 0, new Color(0x3c2a78), 800, 300, new Color(0xb4a0f5)));
                graphics.fillRect(0, 0, 800, 300);
                graphics.dispose();
                send(exchange, 200, "image/png", png(image));
            } else if (files.containsKey(path)) {
                send(exchange, 200, "application/octet-stream", files.get(path));
            } else {
                send(exchange, 404, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", "Error");
        }
    }

    static void sendSession(HttpExchange exchange, Account account) throws IOException {
        final String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        final Properties sessions = new Properties();
        tokens.forEach((key, value) -> sessions.setProperty(key, String.valueOf(accounts.indexOf(value))));
        synchronized (SESSIONS) {
            try (var writer = Files.newBufferedWriter(SESSIONS)) {
                sessions.store(writer, "Stand-in sessions");
            }
        }
        send(exchange, 200, "application/json", String.format("{\"token\":\"%s\",\"username\":\"%s\",\"uuid\":\"%s\"}", token, account.username(), account.uuid()));
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (var out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A string field of a flat JSON object, its escapes read. */
    static String jsonString(String json, String key) {
        final Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!matcher.find()) return null;
        final String raw = matcher.group(1);
        final StringBuilder value = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\') {
                c = raw.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') c = '\n';
                else if (c == 't') c = '\t';
            }
            value.append(c);
        }
        return value.toString();
    }

    static byte[] png(BufferedImage image) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String sha1(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    }

    /** Minecraft's Server List Ping: the status with the accounts signed in, then the pong. */
    static void serverListPing(Socket socket) {
        try (socket) {
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                final byte[] packet = new byte[readVarInt(in)];
                in.readFully(packet);
                final DataInputStream packetIn = new DataInputStream(new ByteArrayInputStream(packet));
                final int id = readVarInt(packetIn);
                // A Minecraft server reads the handshake's next state before answering. This stub
                // skips every id 0 packet longer than one byte, the handshake included, and
                // answers only the empty status request.
                if (id == 0x00 && packet.length == 1) {
                    // The online count is the number of distinct accounts holding a token, not the
                    // players connected to a game as on a Minecraft server.
                    final long online = tokens.values().stream().distinct().count();
                    final byte[] json = String.format("{\"version\":{\"name\":\"%s\",\"protocol\":767},\"players\":{\"max\":%d,\"online\":%d},\"description\":{\"text\":\"Stand-in server\"}}", VERSION, maxPlayers, online).getBytes(StandardCharsets.UTF_8);
                    final ByteArrayOutputStream response = new ByteArrayOutputStream();
                    final DataOutputStream responseOut = new DataOutputStream(response);
                    writeVarInt(responseOut, 0x00);
                    writeVarInt(responseOut, json.length);
                    responseOut.write(json);
                    writeVarInt(out, response.size());
                    out.write(response.toByteArray());
                } else if (id == 0x01) {
                    // The pong is the ping packet sent back
                    writeVarInt(out, packet.length);
                    out.write(packet);
                    out.flush();
                    return;
                }
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            final byte b = in.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too big");
    }

    static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    /**
     * The Minecraft and NeoForge stand-ins at the addresses that the FlowUpdater stand-in reads:
     * the version manifest, the version JSON, the client jar (the stand-in game, compiled from
     * stubs/game), a library, the asset index and its objects, and NeoForge's installer.
     */
    static void buildGameFiles() throws Exception {
        final Path classes = Files.createTempDirectory("stand-in-game");
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "17", "-d", classes.toString(), STUBS.resolve("game/StandInGame.java").toString()) != 0)
            throw new IOException("Cannot compile the stand-in game");
        final byte[] client = jar(Map.of("StandInGame.class", Files.readAllBytes(classes.resolve("StandInGame.class"))));
        final String clientPath = "/v1/objects/" + sha1(client) + "/client.jar";
        files.put(clientPath, client);

        final StringBuilder objects = new StringBuilder();
        for (String asset : List.of("minecraft/lang/fr_fr.json", "minecraft/sounds.json")) {
            final byte[] bytes = ("{\"asset\":\"" + asset + "\"}").getBytes(StandardCharsets.UTF_8);
            final String hash = sha1(bytes);
            files.put("/" + hash.substring(0, 2) + "/" + hash, bytes);
            objects.append(objects.length() > 0 ? "," : "").append(String.format("\"%s\":{\"hash\":\"%s\",\"size\":%d}", asset, hash, bytes.length));
        }
        final byte[] assetIndex = ("{\"objects\":{" + objects + "}}").getBytes(StandardCharsets.UTF_8);
        files.put("/v1/packages/" + sha1(assetIndex) + "/17.json", assetIndex);

        // The version JSON names StandInGame as its main class and has no javaVersion or logging
        // entries, unlike Mojang's JSON for this release.
        final String vanilla = String.format("{\"id\":\"%s\",\"type\":\"release\",\"mainClass\":\"StandInGame\","
                + "\"arguments\":{\"game\":[\"--username\",\"${auth_player_name}\",\"--uuid\",\"${auth_uuid}\",\"--accessToken\",\"${auth_access_token}\","
                + "\"--gameDir\",\"${game_directory}\",\"--assetsDir\",\"${assets_root}\",\"--assetIndex\",\"${assets_index_name}\"],"
                + "\"jvm\":[\"-Djava.library.path=${natives_directory}\",\"-cp\",\"${classpath}\"]},"
                + "\"assetIndex\":{\"id\":\"17\",\"sha1\":\"%s\",\"size\":%d,\"url\":\"https://piston-meta.mojang.com/v1/packages/%s/17.json\"},"
                + "\"downloads\":{\"client\":{\"sha1\":\"%s\",\"size\":%d,\"url\":\"https://piston-data.mojang.com%s\"}},"
                + "\"libraries\":[%s]}",
                VERSION, sha1(assetIndex), assetIndex.length, sha1(assetIndex), sha1(client), client.length, clientPath,
                library("https://libraries.minecraft.net", "org.example.standin", "vanilla-library", VERSION));
        final byte[] vanillaJson = vanilla.getBytes(StandardCharsets.UTF_8);
        files.put("/v1/packages/" + sha1(vanillaJson) + "/" + VERSION + ".json", vanillaJson);
        // The manifest lists only this one version, and its latest object has no snapshot key.
        // Mojang's manifest lists every release and snapshot.
        files.put("/mc/game/version_manifest_v2.json", String.format("{\"latest\":{\"release\":\"%s\"},\"versions\":[{\"id\":\"%s\",\"type\":\"release\","
                + "\"url\":\"https://piston-meta.mojang.com/v1/packages/%s/%s.json\",\"sha1\":\"%s\"}]}",
                VERSION, VERSION, sha1(vanillaJson), VERSION, sha1(vanillaJson)).getBytes(StandardCharsets.UTF_8));

        final String neoForge = String.format("{\"id\":\"neoforge-%s\",\"inheritsFrom\":\"%s\",\"type\":\"release\",\"mainClass\":\"StandInGame\","
                + "\"arguments\":{\"game\":[\"--fml.neoForgeVersion\",\"%s\"],\"jvm\":[]},\"libraries\":[%s]}",
                NEOFORGE, VERSION, NEOFORGE, library("https://maven.neoforged.net/releases", "net.neoforged.standin", "neoforge-library", NEOFORGE));
        // The installer jar holds only version.json and a manifest. NeoForge's installer also
        // carries install_profile.json and the data its processors use.
        files.put("/releases/net/neoforged/neoforge/" + NEOFORGE + "/neoforge-" + NEOFORGE + "-installer.jar",
                jar(Map.of("version.json", neoForge.getBytes(StandardCharsets.UTF_8))));
    }

    /** A library jar served under its maven path, and its entry for a version JSON. */
    static String library(String repository, String group, String name, String version) throws Exception {
        final byte[] bytes = jar(Map.of(name + ".txt", ("Stand-in library " + name).getBytes(StandardCharsets.UTF_8)));
        final String path = group.replace('.', '/') + "/" + name + "/" + version + "/" + name + "-" + version + ".jar";
        files.put(URI.create(repository + "/" + path).getPath(), bytes);
        return String.format("{\"name\":\"%s:%s:%s\",\"downloads\":{\"artifact\":{\"path\":\"%s\",\"sha1\":\"%s\",\"size\":%d,\"url\":\"%s/%s\"}}}",
                group, name, version, path, sha1(bytes), bytes.length, repository, path);
    }

    static byte[] jar(Map<String, byte[]> entries) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        try (ZipOutputStream jar = new JarOutputStream(out, manifest)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue());
                jar.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
