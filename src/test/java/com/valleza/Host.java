package com.valleza;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: creates the services the app binds and
 * starts, hands them their intents, and answers for the app's server at http://localhost:8080/
 * with a local server on 127.0.0.1 that serves src/test/resources/www.
 */
public class Host
{
    public final Application app = RuntimeEnvironment.getApplication();
    public final HttpServer server;
    public final MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    private final ProxySelector jvmProxySelector = ProxySelector.getDefault();

    public Host() throws IOException
    {
        freshBroadcasts();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            try (InputStream in = Host.class.getResourceAsStream("/www" + path))
            {
                if (in != null && !path.endsWith("/"))
                {
                    body = readAll(in);
                }
            }
            if (body == null)
            {
                exchange.sendResponseHeaders(404, -1);
            }
            else
            {
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") || path.endsWith("/stream") ? "audio/mpeg" : "text/plain");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody())
                {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector()
        {
            @Override
            public List<Proxy> select(URI uri)
            {
                boolean appServer = "localhost".equals(uri.getHost()) && uri.getPort() == 8080;
                return Collections.singletonList(appServer ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
            {
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        bindable(AudioCacheService.class, null, "com.valleza.AudioCache.action.START");
        bindable(AudioService.class, null, AudioService.ACTION_PLAY, AudioService.ACTION_PAUSE, AudioService.ACTION_STOP, "com.valleza.audio.action.START");
    }

    /**
     * Drops the LocalBroadcastManager kept in a static field from an earlier test, so that the
     * screens of earlier tests, still registered with it, hear nothing of this one.
     */
    private static void freshBroadcasts()
    {
        try
        {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0)
        {
            bytes.write(buffer, 0, count);
        }
        return bytes.toByteArray();
    }

    /**
     * Creates the service now, so that binding to it with an intent of one of these actions
     * connects to this instance.
     */
    private void bindable(Class<? extends Service> type, String... actions)
    {
        Service service = service(type, new Intent(app, type));
        ComponentName component = new ComponentName(app, type);
        IBinder binder = service.onBind(new Intent(app, type));
        for (String action : actions)
        {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type), component, binder);
        }
    }

    /**
     * The running instance of a service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type, Intent intent)
    {
        Service service = services.get(type);
        if (service == null)
        {
            service = Robolectric.buildService(type, intent).create().get();
            services.put(type, service);
        }
        return (T)service;
    }

    /**
     * The screen's activity, built from its launcher entry the way the launcher starts it.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> launch(String screen) throws ClassNotFoundException
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0))
        {
            if (entry.activityInfo.name.equals(app.getPackageName() + "." + screen))
            {
                Intent launch = new Intent(launcher).setClassName(app, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return Robolectric.buildActivity((Class<T>)Class.forName(entry.activityInfo.name), launch);
            }
        }
        throw new AssertionError("No launcher entry for " + screen);
    }

    /**
     * Runs what is due on the main thread and delivers the intents the app has started services
     * with, until neither leaves anything to do.
     */
    public void pump()
    {
        ShadowApplication shadow = shadowOf(app);
        boolean busy = true;
        while (busy)
        {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadow.getNextStartedService()) != null)
            {
                busy = true;
                try
                {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
                    service(type, intent).onStartCommand(intent, 0, ++startId);
                }
                catch (ClassNotFoundException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Pumps until the condition holds, for work on other threads such as downloads and the
     * playlist managers; fails after ten seconds.
     */
    public void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        pump();
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
            pump();
        }
    }

    /**
     * Stops the local server and hands network lookups back to the JVM's default.
     */
    public void close()
    {
        server.stop(0);
        ProxySelector.setDefault(jvmProxySelector);
    }

    /**
     * Stands in for the media store: keeps the rows inserted into it, each with the file written
     * to it through the content resolver.
     */
    public static class MediaStoreStandIn extends ContentProvider
    {
        public final Map<Uri, ContentValues> rows = new LinkedHashMap<>();

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            rows.put(row, new ContentValues(values));
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () ->
            {
                try
                {
                    return new FileOutputStream(file(row));
                }
                catch (IOException e)
                {
                    throw new IllegalStateException(e);
                }
            });
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
        {
            rows.get(uri).putAll(values);
            return 1;
        }

        @Override
        public String getType(Uri uri)
        {
            return rows.containsKey(uri) ? rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        public File file(Uri uri)
        {
            return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs)
        {
            return 0;
        }
    }
}
