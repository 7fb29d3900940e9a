package net.raltenix.drumsequencer.utils;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Requests to the catalog service. Android refuses network access on the main thread, where the
 * catalog screens call these, so each request runs on a worker thread and the caller waits for it.
 */
public class CatalogUtils {

    /**
     * Reads the whole answer of a GET. Returns null when the request fails.
     */
    public static InputStream getJSONData(final String webServiceUrl) {
        byte[] data = waitFor(new Callable<byte[]>() {
            @Override
            public byte[] call() throws IOException {
                HttpURLConnection connection = (HttpURLConnection) new URL(webServiceUrl).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    return readAll(in);
                } finally {
                    connection.disconnect();
                }
            }
        });
        return data != null ? new ByteArrayInputStream(data) : null;
    }

    /**
     * POSTs the app-private file to the URL. Returns true when the service took it.
     */
    public static boolean publishSong(final Context context, final String webServiceUrl, final String fileName) {
        Boolean published = waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws IOException {
                byte[] file;
                try (InputStream in = context.openFileInput(fileName)) {
                    file = readAll(in);
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(webServiceUrl).openConnection();
                try {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(file);
                    }
                    return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                } finally {
                    connection.disconnect();
                }
            }
        });
        return published != null && published;
    }

    /**
     * Runs the request on a worker thread and waits for its result; null when it throws.
     */
    private static <T> T waitFor(Callable<T> request) {
        FutureTask<T> task = new FutureTask<>(request);
        new Thread(task, "catalog").start();
        try {
            return task.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int size;
        while ((size = in.read(buffer)) >= 0) {
            out.write(buffer, 0, size);
        }
        return out.toByteArray();
    }
}
