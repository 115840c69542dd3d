package com.valleza;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ from each other, for notifications and PendingIntent request codes.
 */
public class NotificationIds
{
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next()
    {
        return lastId.incrementAndGet();
    }
}
