/*
 * Keeps one static atomic counter that next() increments and returns. Ids therefore start at 1 and
 * stay distinct across threads until the int wraps.
 */
package com.welletec.biblia.nvi.emportugues;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one different from the others handed out in this process, so
 * PendingIntents that differ only in their extras are not taken for one another.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator()
    {
    }

    public static int next()
    {
        return lastId.incrementAndGet();
    }
}
