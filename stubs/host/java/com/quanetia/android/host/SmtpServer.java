package com.quanetia.android.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the mail server the feedback screen sends through: SMTP on 127.0.0.1 with EHLO,
 * STARTTLS, AUTH (LOGIN or PLAIN, for one account), MAIL, RCPT, DATA and QUIT. Each mail accepted
 * is written to the mail folder as n.eml, the envelope in its first lines. TLS uses the JVM's
 * default key store: the build gives stubs/host/smtp.p12, whose certificate the JVM also trusts.
 */
public class SmtpServer implements Runnable {
    private final ServerSocket mSocket;
    private final String mUser;
    private final String mPassword;
    private final File mFolder;
    private final List<File> mMails = new ArrayList<>();

    public SmtpServer(int port, String user, String password, File folder) throws IOException {
        mSocket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        mUser = user;
        mPassword = password;
        mFolder = folder;
        folder.mkdirs();
        Thread thread = new Thread(this, "SmtpServer");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized List<File> mails() {
        return new ArrayList<>(mMails);
    }

    public void stop() throws IOException {
        mSocket.close();
    }

    @Override
    public void run() {
        while (!mSocket.isClosed()) {
            // Clients are served one at a time, so a second client waits in the listen backlog
            // until the first session ends.
            try (Socket client = mSocket.accept()) {
                session(client);
            } catch (IOException e) {
                // the connection or the server closed
            }
        }
    }

    private void session(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = client.getOutputStream();
        reply(out, "220 127.0.0.1 stand-in SMTP");
        boolean authenticated = false;
        StringBuilder envelope = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            String command = line.toUpperCase();
            if (command.startsWith("EHLO") || command.startsWith("HELO")) {
                reply(out, "250-127.0.0.1\r\n250-STARTTLS\r\n250 AUTH LOGIN PLAIN");
            } else if (command.equals("STARTTLS")) {
                reply(out, "220 ready to start TLS");
                SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(client, null, client.getPort(), false);
                tls.setUseClientMode(false);
                tls.startHandshake();
                in = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8));
                out = tls.getOutputStream();
                authenticated = false;
            } else if (command.startsWith("AUTH PLAIN")) {
                // AUTH PLAIN must carry its credentials on the same line: with none, the empty
                // decode splits into one part and gets 535, whereas SMTP AUTH would answer 334 and
                // wait for them.
                String[] parts = decode(line.substring(10).trim()).split("\0");
                authenticated = parts.length == 3 && mUser.equals(parts[1]) && mPassword.equals(parts[2]);
                reply(out, authenticated ? "235 authenticated" : "535 authentication failed");
            } else if (command.startsWith("AUTH LOGIN")) {
                reply(out, "334 VXNlcm5hbWU6");
                String user = decode(in.readLine());
                reply(out, "334 UGFzc3dvcmQ6");
                authenticated = mUser.equals(user) && mPassword.equals(decode(in.readLine()));
                reply(out, authenticated ? "235 authenticated" : "535 authentication failed");
            } else if (command.startsWith("MAIL FROM:") || command.startsWith("RCPT TO:")) {
                if (!authenticated) {
                    reply(out, "530 authentication required");
                } else {
                    // Neither the order nor the address is checked: a RCPT TO before any MAIL FROM
                    // is kept, whereas SMTP answers 503 to it.
                    envelope.append(line).append("\r\n");
                    reply(out, "250 ok");
                }
            } else if (command.equals("DATA")) {
                if (envelope.indexOf("RCPT TO:") < 0) {
                    reply(out, "554 no recipients");
                    continue;
                }
                reply(out, "354 end with <CRLF>.<CRLF>");
                StringBuilder mail = new StringBuilder(envelope).append("\r\n");
                while ((line = in.readLine()) != null && !line.equals(".")) {
                    mail.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
                }
                keep(mail.toString());
                envelope.setLength(0);
                reply(out, "250 queued");
            } else if (command.equals("RSET") || command.equals("NOOP")) {
                // NOOP clears the envelope here as well, whereas SMTP's NOOP leaves earlier
                // commands in effect.
                envelope.setLength(0);
                reply(out, "250 ok");
            } else if (command.equals("QUIT")) {
                reply(out, "221 bye");
                return;
            } else {
                reply(out, "502 not implemented");
            }
        }
    }

    private synchronized void keep(String mail) throws IOException {
        File file = new File(mFolder, (mMails.size() + 1) + ".eml");
        Files.write(file.toPath(), mail.getBytes(StandardCharsets.UTF_8));
        mMails.add(file);
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
