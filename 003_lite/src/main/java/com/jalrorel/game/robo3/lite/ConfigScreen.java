package com.jalrorel.game.robo3.lite;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

class ConfigScreen extends TrialActivation {

    private String[] cachedParts;
    private String dialogMessage;
    private String dialogButton;
    private String fallbackScreen;
    private String dialogTitle;
    private boolean requestFailed;
    private String baseUrl;

    private void loadCache() throws IOException {
        Activity activity = (Activity) StartupLoader.activity;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        FileInputStream input = activity.openFileInput("CBjEveb");
        byte[] buffer = new byte[1024];
        while (true) {
            int bytesRead = input.read(buffer);
            if (bytesRead <= 0) break;
            output.write(buffer, 0, bytesRead);
        }
        input.close();
        String content = output.toString("UTF-8");
        // The cached reply holds three '|'-separated fields
        cachedParts = StartupLoader.split(content, '|');
        // Any reply that does not split into exactly three fields leaves baseChallenge, challengeA
        // and both templates as they were.
        if (cachedParts.length != 3) return;

        // Field order is fixed. Index 1 is the base challenge, index 0 is challengeA and index 2
        // only fills the third placeholder.
        baseChallenge = cachedParts[1];
        challengeA = cachedParts[0];

        // Only one of sessionToken or fallbackCode is built per load. The SMS path fills
        // sessionToken and the other path fills fallbackCode, both from the same three fields.
        if (usesSms()) {
            sessionToken = StartupLoader.decodeDefault(false);
            sessionToken = StartupLoader.replaceAll(sessionToken, StartupLoader.decode("iYOm8rfvu+S3+qmM"), cachedParts[1]);
            sessionToken = StartupLoader.replaceAll(sessionToken, StartupLoader.decode("iYei8rr1u/6h77r3tfCihw"), cachedParts[0]);
            sessionToken = StartupLoader.replaceAll(sessionToken, StartupLoader.decode("iYKn96Xsr+q15qv43Q"), cachedParts[2]);
            return;
        }

        fallbackCode = StartupLoader.decodeDefault(true);
        fallbackCode = StartupLoader.replaceAll(fallbackCode, StartupLoader.decode("iYOm8rfvu+S3+qmM"), cachedParts[1]);
        fallbackCode = StartupLoader.replaceAll(fallbackCode, StartupLoader.decode("iYei8rr1u/6h77r3tfCihw"), cachedParts[0]);
        fallbackCode = StartupLoader.replaceAll(fallbackCode, StartupLoader.decode("iYKn96Xsr+q15qv43Q"), cachedParts[2]);
    }

    /**
     * Returns null only when opening or writing the request throws. It returns "" when the reply
     * cannot be read, so callers can tell a send failure from an unreadable reply.
     */
    private String postRequest(String url, String body) {
        Object connection = openConnection(url);
        String response = null;
        try {
            URLConnection urlConnection = (URLConnection) connection;
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
            DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
            // writeUTF adds a two-byte length prefix, so the body must encode to at most 65535
            // bytes.
            output.writeUTF(body);
            output.close();
        } catch (Exception e) {
            return response;
        }

        InputStream stream = openStream(connection);
        response = "";
        try {
            DataInputStream input = new DataInputStream(stream);
            response = input.readUTF();
        } catch (Exception e) {
        }
        try {
            stream.close();
        } catch (Exception e) {
        }
        disconnect(connection);
        return response;
    }

    private void fetchConfig() {
        String response = null;
        String region = StartupLoader.getNetworkOperator();
        if (region != null) {
            String url = new StringBuffer().append(baseUrl).append("?").append("m=").append(region).append("&game=").append("195").toString();
            // StringBuffer turns a null baseChallenge into the text "null" rather than failing.
            String challengeParam = new StringBuffer().append(baseChallenge).append("").toString();
            response = postRequest(url, challengeParam);
        }
        // A null response can come from a missing region or a failed send. Either one sets
        // requestFailed, which later picks expiredMessage over fallbackScreen.
        if (response == null) {
            requestFailed = true;
        } else if (response.length() == 0) {
            // An empty reply clears both challenges, so state 3 shows fallbackScreen instead of a
            // code.
            cachedParts = new String[0];
            baseChallenge = null;
            challengeA = null;
        } else {
            try {
                byte[] bytes = response.getBytes("UTF-8");
                FileOutputStream output = ((Activity) StartupLoader.activity).openFileOutput("CBjEveb", 0);
                output.write(bytes);
                output.close();
            } catch (Exception e) {
            }
        }
        try {
            // This re-reads the cache file just written, so the challenges and templates come from
            // the stored copy. Load errors are ignored.
            loadCache();
        } catch (Exception e) {
        }
        super.cancel();
    }

    @Override
    void init() {
        try {
            super.init();
        } catch (Exception e) {
        }
        dialogMessage = StartupLoader.decode("iZ1N0gODU+09glPQAYBR0wO7aug5tQ");
        dialogButton = StartupLoader.decode("iZlJ1we2ZtsLtWXXB79u7D2x");
        fallbackScreen = StartupLoader.decode("if0tv59P/S2dTMQUoXHI6Dm4aes6umraCrdn0vIinU3zI5lIyxukdM4ero5f2Ai9bOw8iVnuzh+eTvIjooJS7z+KWug4hlbhMY1d4zOFVeg4iKaGVskZp3b3J5JDwRGpePoqn7/Iqdn3n/qI54T2l/GFq8inyg");
        dialogTitle = StartupLoader.decode("ieU1lUXwIJpK9CSYSP0tkED0JaZ2wxKQQcARnr5u2Qm5adoLi1rZCb5u1geFVNj4KJdH9yamdsYWqnrPHpxNzRyXt2fYCLZm3A2OXuExi1vjwxKVRfAhoXHEFKODU+s7hlfVBbBh4TGMXOk4upQ");
        baseUrl = StartupLoader.decode("ib/Xo9ennbKd/pH/i+6A9Nqy16XKqdu63KiG5YrnyKvPvJPghfeB7Yj806PCu9az3ana9ZzylPs");
    }

    @Override
    void cancel() {
        try {
            // A status of 1 skips the cache. Any exception, including a missing cache file, lands
            // in the dialog branch below.
            long status = StartupLoader.loadValue(5);
            if (status != 1L) {
                loadCache();
            }
            super.cancel();
        } catch (Exception e) {
            state = 10;
            StartupLoader.setCommandEnabled(-1, true);
            StartupLoader.setCommandEnabled(-2, true);
            String message = null;
            // The message body appears only when both challenges are known. Otherwise the dialog
            // shows just the title and button.
            if (baseChallenge != null && challengeA != null) {
                message = dialogMessage;
            }
            StartupLoader.showMessage(dialogTitle, message, dialogButton);
        }
    }

    @Override
    boolean isFinished() {
        // State 11 is set when key -1 is pressed in state 10, so the fetch runs on the next poll.
        if (state == 11) {
            fetchConfig();
        }
        return super.isFinished();
    }

    @Override
    void keyPressed(int keyCode) {
        switch (state) {
            case 3:
                state = 1;
                StartupLoader.setCommandEnabled(-2, true);
                StartupLoader.setCommandEnabled(-1, false);
                if (baseChallenge != null && challengeA != null) {
                    if (usesSms()) {
                        StartupLoader.setCommandEnabled(-1, true);
                        StartupLoader.showMessage(sessionToken, null, smsAddress);
                    } else {
                        StartupLoader.showMessage(fallbackCode);
                    }
                } else {
                    state = 1;
                    if (requestFailed) {
                        StartupLoader.showMessage(expiredMessage);
                    } else {
                        StartupLoader.showMessage(fallbackScreen);
                    }
                }
                break;
            case 4:
                state = 6;
                StartupLoader.setCommandEnabled(-1, true);
                StartupLoader.setCommandEnabled(-2, true);
                StartupLoader.showMessage(promptMessage);
                break;
            case 10:
                if (keyCode == -1) {
                    StartupLoader.setCommandEnabled(-1, false);
                    StartupLoader.setCommandEnabled(-2, false);
                    StartupLoader.showMessage(waitMessage);
                    state = 11;
                }
                if (keyCode == -2) {
                    // Without both challenges, key -2 moves to state 5 instead of cancelling.
                    if (baseChallenge == null || challengeA == null) {
                        state = 5;
                        break;
                    }
                    super.cancel();
                }
                break;
            default:
                super.keyPressed(keyCode);
        }
    }
}
