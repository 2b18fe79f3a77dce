package com.aldenor.orpheodroidcontroller.managers.server;

import android.content.Context;
import android.preference.PreferenceManager;

import com.aldenor.orpheodroidui.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Knows the content server. Its uri is the setting PREFERENCE_SERVER_URI of the app's default
 * SharedPreferences, else the resource server_uri. It becomes the checked server once it has
 * answered for the application document.
 */
public class ServerManager {

    public static final String PREFERENCE_SERVER_URI = "server_uri";

    private static ServerManager instance;

    private Server checkedServer;

    public static synchronized ServerManager getInstance() {
        if (instance == null) {
            instance = new ServerManager();
        }
        return instance;
    }

    public Server getCheckedServer() {
        return checkedServer;
    }

    /**
     * Asks the server of the setting for the application document. Blocks: call it off the main
     * thread. Returns the checked server, or null when it did not answer.
     */
    public Server checkServer(Context context) {
        String uri = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFERENCE_SERVER_URI, context.getString(R.string.server_uri));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri + context.getString(R.string.application_document)).openConnection();
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            connection.disconnect();
            checkedServer = code == HttpURLConnection.HTTP_OK ? new Server(uri) : null;
        } catch (IOException e) {
            checkedServer = null;
        }
        return checkedServer;
    }

    public static class Server {
        private final String uri;

        Server(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }
    }
}
