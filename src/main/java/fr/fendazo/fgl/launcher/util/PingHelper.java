/*
 * Queries the game server's status over a raw TCP socket. Each packet is framed as a VarInt
 * length, then a VarInt packet id and its fields. pingServer sends a handshake and a status
 * request, reads the JSON reply for the player counts, then sends a ping carrying the current time
 * and times the matching pong. Any malformed reply ends as an IOException, whether it is a wrong
 * packet id, a JSON error or a missing field.
 */
package fr.fendazo.fgl.launcher.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Minecraft's Server List Ping to the game server: handshake, status, then ping and pong.
 */
public class PingHelper {

    public static final String SERVER_HOST = "mc.server.example";
    public static final int SERVER_PORT = 25565;
    // 1.21.1
    private static final int PROTOCOL_VERSION = 767;
    /**
     * Milliseconds, applied both to connecting and to each blocking read afterwards.
     */
    private static final int TIMEOUT = 3000;

    /**
     * ping is the round trip in milliseconds between sending the ping packet and reading its pong.
     */
    public record PingResponse(int onlinePlayers, int maxPlayers, long ping) {}

    public static PingResponse pingServer() throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(SERVER_HOST, SERVER_PORT), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            final DataInputStream in = new DataInputStream(socket.getInputStream());

            // Handshake, next state 1 (status), then the status request
            final ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            final DataOutputStream hs = new DataOutputStream(handshake);
            writeVarInt(hs, 0x00);
            writeVarInt(hs, PROTOCOL_VERSION);
            // The host goes out as a UTF-8 string prefixed by its VarInt byte length, and the port
            // as a two-byte short.
            final byte[] host = SERVER_HOST.getBytes(StandardCharsets.UTF_8);
            writeVarInt(hs, host.length);
            hs.write(host);
            hs.writeShort(SERVER_PORT);
            writeVarInt(hs, 1);
            writePacket(out, handshake.toByteArray());
            // The status request is an empty packet with id 0, framed as a length of 1 followed by
            // the id byte.
            writePacket(out, new byte[] { 0x00 });

            // The packet length is discarded; the id and the JSON string's own length are read
            // instead.
            readVarInt(in);
            if (readVarInt(in) != 0x00) throw new IOException("Invalid status response");
            final byte[] json = new byte[readVarInt(in)];
            in.readFully(json);
            // Only the players object is kept. If it is absent, the get calls below throw, and the
            // catch turns that into an IOException.
            final JsonObject players = new Gson().fromJson(new String(json, StandardCharsets.UTF_8), JsonObject.class).getAsJsonObject("players");

            // Ping and pong for the latency
            final long start = System.currentTimeMillis();
            final ByteArrayOutputStream ping = new ByteArrayOutputStream();
            final DataOutputStream ps = new DataOutputStream(ping);
            writeVarInt(ps, 0x01);
            // The start time is the payload, so the pong must echo exactly this value to pass the
            // check below.
            ps.writeLong(start);
            writePacket(out, ping.toByteArray());
            readVarInt(in);
            if (readVarInt(in) != 0x01 || in.readLong() != start) throw new IOException("Invalid pong");

            return new PingResponse(players.get("online").getAsInt(), players.get("max").getAsInt(), System.currentTimeMillis() - start);
        } catch (RuntimeException e) {
            throw new IOException("Invalid status response", e);
        }
    }

    private static void writePacket(DataOutputStream out, byte[] packet) throws IOException {
        // Writes the packet's byte count as a VarInt, then the bytes. Flushing sends them before
        // the caller waits for a reply.
        writeVarInt(out, packet.length);
        out.write(packet);
        out.flush();
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        // Emits 7 bits per byte, least significant first, with the high bit marking that more
        // bytes follow. For example, 767 is 0x2FF and is written as 0xFF then 0x05.
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            // The unsigned shift makes negative values end after five bytes instead of looping
            // forever.
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        // Accepts at most five bytes, the most a 32-bit VarInt needs; a fifth byte that still has
        // its continuation bit set is rejected.
        for (int shift = 0; shift < 35; shift += 7) {
            final byte b = in.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("VarInt too big");
    }
}
