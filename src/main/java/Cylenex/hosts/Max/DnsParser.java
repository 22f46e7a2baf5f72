/*
 * Reads and builds DNS messages directly as byte arrays, with the header taken as the first 12
 * bytes and the question starting at offset 12. The parse methods walk the question name label by
 * label, capped at 64 labels, and return null or 0 on malformed input instead of throwing. The
 * build methods copy the query's ID and question and give either a name-error reply or a single A
 * record answer.
 */
package Cylenex.hosts.Max;

import java.io.ByteArrayOutputStream;

public class DnsParser {

    public static final int TYPE_A    = 1;
    public static final int TYPE_AAAA = 28;

    /**
     * Joins the question labels with dots and lowercases the result; each byte maps to one char,
     * and null comes back when there is no name or a label overruns the packet.
     */
    public static String parseDomain(byte[] packet) {
        if (packet == null || packet.length < 13) return null;
        try {
            StringBuilder sb = new StringBuilder();
            int i = 12;
            int total = packet.length;
            int labelCount = 0;
            boolean followedPointer = false;

            while (i < total && labelCount < 64) {
                labelCount++;
                int len = packet[i] & 0xFF;

                // Compression pointer: follow only the first one
                if ((len & 0xC0) == 0xC0) {
                    if (!followedPointer) {
                        i++;
                        // The low 6 bits of the first byte and the whole next byte form the
                        // offset, so 0xC0 0x0C jumps to offset 12.
                        i = ((len & 0x3F) << 8) | (packet[i] & 0xFF);
                        followedPointer = true;
                    }
                    continue;
                }
                if (len == 0) break;

                i++;
                if (i + len > total) return null;
                if (sb.length() > 0) sb.append('.');
                for (int j = 0; j < len; j++) {
                    sb.append((char) (packet[i + j] & 0xFF));
                }
                i += len;
            }
            return sb.length() == 0 ? null : sb.toString().toLowerCase();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Skips the question name and returns the 16-bit QTYPE after it (1 for A, 28 for AAAA), or 0
     * if the packet is null, too short or the parse throws.
     */
    public static int parseType(byte[] packet) {
        try {
            int i = 12;
            int labelCount = 0;
            int total = packet.length;
            while (i < total && labelCount < 64) {
                labelCount++;
                int len = packet[i] & 0xFF;
                // A pointer ends a name, but here the loop goes on, so any bytes after the pointer
                // are also read as labels.
                if ((len & 0xC0) == 0xC0) { i += 2; continue; }
                if (len == 0) { i++;   break; }
                i += len + 1;
            }
            if (i + 4 > total) return 0;
            return ((packet[i] & 0xFF) << 8) | (packet[i + 1] & 0xFF);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The reply is the header plus the copied question; the answer, authority and additional
     * counts stay 0.
     */
    public static byte[] buildNxDomain(byte[] query) {
        byte[] header = new byte[12];
        System.arraycopy(query, 0, header, 0, 2);
        // 0x8183 sets QR and RD and RA, with RCODE 3, which is NXDOMAIN.
        header[2] = (byte) 0x81;
        header[3] = (byte) 0x83;
        header[4] = 0;
        header[5] = 1;

        byte[] question = extractQuestion(query);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header, 0, 12);
        if (question != null) out.write(question, 0, question.length);
        return out.toByteArray();
    }

    /**
     * An ip that is not four dot-separated numbers, or a query without a readable question, gives
     * the NXDOMAIN reply instead.
     */
    public static byte[] buildAnswer(byte[] query, String ip) {
        byte[] addr = parseV4(ip);
        if (addr == null) return buildNxDomain(query);

        byte[] question = extractQuestion(query);
        if (question == null) return buildNxDomain(query);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[12];
        System.arraycopy(query, 0, header, 0, 2);
        header[2] = (byte) 0x81;
        // 0x8180 is the same flags with RCODE 0, and header[7] sets ANCOUNT to 1.
        header[3] = (byte) 0x80;
        header[4] = 0;
        header[5] = 1;
        header[6] = 0;
        header[7] = 1;
        out.write(header, 0, 12);
        out.write(question, 0, question.length);

        // The answer name is a pointer to offset 12, the question name, followed by type A, class
        // IN, a TTL of 30 seconds, RDLENGTH 4, then the address.
        out.write(0xC0);
        out.write(0x0C);
        out.write(0);
        out.write(TYPE_A);
        out.write(0);
        out.write(1);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(30);
        out.write(0);
        out.write(4);
        out.write(addr, 0, 4);

        return out.toByteArray();
    }

    /**
     * Copies from offset 12 through the end of the name plus 4 bytes for QTYPE and QCLASS; for the
     * name "a.b" (1 a 1 b 0) that is 5 + 4 = 9 bytes.
     */
    private static byte[] extractQuestion(byte[] packet) {
        try {
            int i = 12;
            int labelCount = 0;
            int total = packet.length;
            while (i < total && labelCount < 64) {
                labelCount++;
                int len = packet[i] & 0xFF;
                if ((len & 0xC0) == 0xC0) { i += 2; break; }
                if (len == 0) { i++;   break; }
                i += len + 1;
            }
            i += 4;
            if (i > total) return null;
            byte[] q = new byte[i - 12];
            System.arraycopy(packet, 12, q, 0, q.length);
            return q;
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] parseV4(String s) {
        try {
            // A limit of -1 keeps trailing empty parts, so "1.2.3." gives four parts and the empty
            // one fails parseInt.
            String[] parts = s.split("\\.", -1);
            if (parts.length != 4) return null;
            byte[] b = new byte[4];
            for (int k = 0; k < 4; k++) {
                int v = Integer.parseInt(parts[k]);
                if (v > 255) return null;
                b[k] = (byte) v;
            }
            return b;
        } catch (Exception e) {
            return null;
        }
    }
}
