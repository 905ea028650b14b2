// Stand-in for the desktop TV server, a separate program that cannot be had here: it answers one phone
// as the protocol asks. java stubs/DesktopServer.java PORT PASSWORD sends each line of standard input,
// one that starts with "{" as an IR code, any other as it is, and SERVERCLOSED at its end.
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DesktopServer {

    public static void main(String[] args) throws Exception {
        serve(new ServerSocket(Integer.parseInt(args[0])), args[1], new InputStreamReader(System.in));
    }

    public static void serve(ServerSocket serverSocket, String password, Reader lines) throws Exception {
        try (Socket phone = serverSocket.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(phone.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(phone.getOutputStream(), true);

            StringBuilder deviceInfo = new StringBuilder();
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); )
                deviceInfo.append(line);

            if (!authorized(deviceInfo.toString(), password)) {
                out.println("UNAUTHORIZED");
                return;
            }
            out.println("CONNECTED");

            BufferedReader input = new BufferedReader(lines);
            for (String line; (line = input.readLine()) != null; )
                out.println(line.startsWith("{") ? encode(line) : line);
            out.println("SERVERCLOSED");
        }
    }

    // The device info is JSON, AES-encrypted under MD5(password)
    private static boolean authorized(String deviceInfo, String password) {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            String json = new String(cipher.doFinal(Base64.getMimeDecoder().decode(deviceInfo)), StandardCharsets.UTF_8);
            return json.startsWith("{") && json.contains("\"hostname\"");
        }
        catch (Exception e) {
            return false;
        }
    }

    private static String encode(String code) throws Exception {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(deflated)) {
            deflater.write(code.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(deflated.toByteArray());
    }
}
