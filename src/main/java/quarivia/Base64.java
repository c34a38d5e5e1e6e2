package quarivia;

import java.nio.charset.StandardCharsets;

/** RFC 4648 Base64, as the SIP, mail, WebSocket and AI parts use it. */
public final class Base64
{
    public static String encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static String encodeToString(byte[] data, int len)
    {
        return encodeRange(data, len);
    }

    public static String encodeRange(byte[] data, int len)
    {
        return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(data, len));
    }

    public static String encode(String s)
    {
        return encodeUtf8(s);
    }

    public static String encodeUtf8(String s)
    {
        return encode(s.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decodeToBytes(String s)
    {
        return java.util.Base64.getMimeDecoder().decode(s.trim());
    }

    public static String decodeUtf8(String s)
    {
        return new String(decodeToBytes(s), StandardCharsets.UTF_8);
    }
}
