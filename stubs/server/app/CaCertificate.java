// Replacement for the app's backend: the VPN CA certificate it serves, a self-signed X.509 v3
// certificate made at start with the JDK (RSA 2048, SHA256withRSA) and written in DER by hand.
package server.app;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

final class CaCertificate {

    private CaCertificate() {
    }

    /** A new CA certificate for commonName, valid from now for ten years, in DER. */
    static byte[] create(String commonName) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        byte[] algorithm = der(0x30, oid("1.2.840.113549.1.1.11"), new byte[]{0x05, 0x00});
        byte[] name = der(0x30, der(0x31, der(0x30, oid("2.5.4.3"),
                der(0x0c, commonName.getBytes(StandardCharsets.UTF_8)))));
        long now = System.currentTimeMillis();
        byte[] validity = der(0x30, utcTime(new Date(now - 60_000L)),
                utcTime(new Date(now + 10L * 365 * 24 * 3600 * 1000)));
        byte[] basicConstraints = der(0x30, oid("2.5.29.19"), new byte[]{0x01, 0x01, (byte) 0xff},
                der(0x04, der(0x30, new byte[]{0x01, 0x01, (byte) 0xff})));
        // keyCertSign and cRLSign
        byte[] keyUsage = der(0x30, oid("2.5.29.15"), new byte[]{0x01, 0x01, (byte) 0xff},
                der(0x04, new byte[]{0x03, 0x02, 0x01, 0x06}));
        byte[] tbs = der(0x30,
                der(0xa0, new byte[]{0x02, 0x01, 0x02}),
                der(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray()),
                algorithm, name, validity, name,
                keys.getPublic().getEncoded(),
                der(0xa3, der(0x30, basicConstraints, keyUsage)));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(tbs);
        byte[] signature = signer.sign();
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        return der(0x30, tbs, algorithm, der(0x03, bits));
    }

    private static byte[] utcTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return der(0x17, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] oid(String dotted) {
        String[] parts = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
        for (int i = 2; i < parts.length; i++) {
            long value = Long.parseLong(parts[i]);
            int shift = 63 - Long.numberOfLeadingZeros(value | 1);
            for (int group = shift / 7; group > 0; group--) {
                out.write((int) (0x80 | ((value >> (7 * group)) & 0x7f)));
            }
            out.write((int) (value & 0x7f));
        }
        return der(0x06, out.toByteArray());
    }

    /** One DER element: tag, definite length, then the contents given in parts. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.writeBytes(part);
        }
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >> (8 * i));
            }
        }
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }
}
