/*
 * Fetches files over HTTP on IntentService's single worker thread, while cancels arrive on the
 * main thread. onStartCommand records each requested uri in waiting before the intent is queued;
 * for CANCEL it marks the uri in cancelled and disconnects the live connection. onHandleIntent
 * then runs download, which checks for a cancel, skips existing targets, writes to a .part file
 * through copy and renames it into place. Every outcome goes out through reply as a local
 * broadcast carrying the request's extras.
 */
package com.valleza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE); every report
 * carries the request's extras. The file appears at TO_PATH only when complete; an existing one is
 * kept unless OVERWRITE. Responses of a type in UNACCEPTABLE_MIME_TYPES are refused. The CANCEL
 * action (FROM_URI) stops that uri's download, running or waiting.
 */
public class FileDownloader extends IntentService
{
    private static final String CANCEL = "com.valleza.FileDownloader.action.CANCEL";
    /**
     * Minimum gap in milliseconds between PROGRESS reports, so a fast download does not flood
     * listeners.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /**
     * Uris requested and not yet finished, and those of them cancelled; CANCEL arrives on the main
     * thread while the worker downloads.
     */
    private final Set<String> waiting = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Written by the worker and read by onStartCommand on the main thread, hence volatile; both
     * are set only while a connection is open.
     */
    private volatile String currentUri;
    private volatile HttpURLConnection connection;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String uri = intent != null ? intent.getStringExtra("com.valleza.extra.FROM_URI") : null;
        if (intent != null && CANCEL.equals(intent.getAction()))
        {
            if (uri != null && waiting.contains(uri))
            {
                cancelled.add(uri);
                HttpURLConnection running = connection;
                if (uri.equals(currentUri) && running != null)
                {
                    // Disconnecting makes the worker's blocking read fail; download then finds the
                    // uri in cancelled and reports CANCELLED rather than ERROR.
                    running.disconnect();
                }
            }
            else
            {
                // A uri that is not waiting (unknown, already finished or null) is answered with
                // CANCELLED at once, carrying the CANCEL intent's extras.
                reply("CANCELLED", intent);
            }
        }
        else if (uri != null)
        {
            // Added on the main thread before super queues the intent, so a CANCEL sent right
            // after this request already finds the uri waiting.
            waiting.add(uri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String uri = intent.getStringExtra("com.valleza.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction()) || uri == null)
        {
            return;
        }
        try
        {
            download(intent, uri);
        }
        finally
        {
            // Cleared whatever the outcome, including an exception, so a later request for the
            // same uri starts fresh.
            waiting.remove(uri);
            cancelled.remove(uri);
        }
    }

    private void download(Intent intent, String uri)
    {
        String toPath = intent.getStringExtra("com.valleza.extra.TO_PATH");
        // A cancel that arrived while the request was still queued ends it here, before any
        // network access.
        if (cancelled.contains(uri))
        {
            reply("CANCELLED", intent);
            return;
        }
        File target = new File(toPath);
        if (target.exists() && !intent.getBooleanExtra("com.valleza.extra.OVERWRITE", false))
        {
            reply("DOWNLOADED", intent);
            return;
        }
        reply("DOWNLOADING", intent);
        // Data goes to TO_PATH plus .part, so a partial or failed download never leaves an
        // incomplete file at TO_PATH.
        File part = new File(toPath + ".part");
        String error = null;
        try
        {
            HttpURLConnection http = (HttpURLConnection)new URL(uri).openConnection();
            currentUri = uri;
            connection = http;
            try
            {
                String accept = intent.getStringExtra("com.valleza.extra.ACCEPT_HEADER");
                if (accept != null)
                {
                    http.setRequestProperty("Accept", accept);
                }
                int code = http.getResponseCode();
                // Keeps the media type without parameters, e.g. "audio/mpeg; charset=UTF-8"
                // becomes "audio/mpeg"; a missing header gives "".
                String type = http.getContentType() != null ? http.getContentType().split(";")[0].trim() : "";
                ArrayList<String> refused = intent.getStringArrayListExtra("com.valleza.extra.UNACCEPTABLE_MIME_TYPES");
                if (code != HttpURLConnection.HTTP_OK)
                {
                    error = "HTTP " + code + " " + uri;
                }
                else if (refused != null && refused.contains(type))
                {
                    error = "Unacceptable type " + type + " " + uri;
                }
                else
                {
                    copy(intent, http, part);
                }
            }
            finally
            {
                connection = null;
                currentUri = null;
                http.disconnect();
            }
        }
        catch (IOException e)
        {
            error = e.toString();
        }
        // A cancel takes precedence over any error, since a disconnect from onStartCommand
        // surfaces here as an IOException.
        if (cancelled.contains(uri))
        {
            part.delete();
            reply("CANCELLED", intent);
        }
        else if (error != null || !(part.renameTo(target) || (target.delete() && part.renameTo(target))))
        {
            part.delete();
            Intent report = new Intent(intent);
            report.putExtra("com.valleza.extra.ERROR_MESSAGE", error != null ? error : "Unable to write " + toPath);
            reply("ERROR", report);
        }
        else
        {
            reply("DOWNLOADED", intent);
        }
    }

    /**
     * Copies the response to the file, reporting progress at most every PROGRESS_INTERVAL_MS and at
     * the end; stops early when the download is cancelled.
     */
    private void copy(Intent intent, HttpURLConnection http, File part) throws IOException
    {
        String uri = intent.getStringExtra("com.valleza.extra.FROM_URI");
        // getContentLength is -1 when the server sends no length; the final report then uses the
        // bytes read as the total, e.g. 5000 of 5000.
        long total = http.getContentLength();
        long done = 0;
        long lastReport = System.nanoTime() / 1000000;
        byte[] buffer = new byte[16384];
        try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part))
        {
            int count;
            // Cancellation is checked before every read, so a cancel stops the copy within one
            // 16384-byte buffer.
            while (!cancelled.contains(uri) && (count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
                done += count;
                long now = System.nanoTime() / 1000000;
                if (now - lastReport >= PROGRESS_INTERVAL_MS)
                {
                    lastReport = now;
                    progress(intent, done, total);
                }
            }
        }
        // A last report always follows the loop, even when the interval never elapsed, so
        // listeners see the final count; it is also sent after a cancel.
        progress(intent, done, total > 0 ? total : done);
    }

    private void progress(Intent intent, long done, long total)
    {
        Intent report = new Intent(intent);
        report.putExtra("com.valleza.extra.PROGRESS_BYTES", done);
        report.putExtra("com.valleza.extra.TOTAL_BYTES", total);
        reply("PROGRESS", report);
    }

    private void reply(String result, Intent request)
    {
        Intent reply = new Intent("com.valleza.FileDownloader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so listeners can match a report to its request by FROM_URI
        // or TO_PATH.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
