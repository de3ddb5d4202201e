/*
 * Spreads a fixed number of hits at random positions over each round of ten calls to isHit. The
 * constructor clamps the count and picks the first round's positions. isHit counts calls within
 * the round and, after ten, picks a fresh set.
 */
package com.fensalor.web.http.delegate;

import java.util.Random;
import java.util.UUID;

public class HitRate
{

    private static final int DEFAULT_HITRATE = 5;

    private static final int HITS_COUNT = 10;

    private int times = 0;

    /**
     * Zero-based call positions within the round that hit, all distinct; its length is the hit
     * count.
     */
    private int[] shouldHit;

    /**
     * @param hits 每 10 次中的击中次数
     */
    public HitRate(int hits)
    {
        // Counts above ten become ten, so every call hits; negative counts become five; zero never
        // hits.
        if (hits > HITS_COUNT)
        {
            hits = HITS_COUNT;
        }
        if (hits < 0)
        {
            hits = DEFAULT_HITRATE;
        }
        shouldHit = new int[hits];
        if (hits < HITS_COUNT)
        {
            reset();
        }

    }

    public boolean isHit()
    {
        // With ten hits, reset never ran and the array holds zeros, so this check must come first.
        if (HITS_COUNT == shouldHit.length)
        {
            return true;
        }
        if (times >= HITS_COUNT)
        {
            reset();
        }

        this.times++;
        boolean hit = false;

        for (int hitValue : shouldHit)
        {
            // Example: positions {2, 7} make the third and eighth calls of each round hit.
            if (hitValue == times - 1)
            {
                // 如果次数等于命中次数输出命中
                hit = true;
                break;
            }
            else
            {
                hit = false;
            }
        }
        return hit;
    }

    /*
     * 重新随机选取本轮中命中的位置(互不重复)
     */
    private void reset()
    {

        for (int i = 0; i < shouldHit.length; i++)
        {
            shouldHit[i] = -1;
        }

        // Draws until an unused value appears; the check from i down includes the -1 placeholder
        // at i, which never matches 0 to 9.
        for (int i = 0; i < shouldHit.length; i++)
        {
            boolean filled = false;
            while (!filled)
            {
                int nextInt = new Random(UUID.randomUUID().getMostSignificantBits() ^ System.currentTimeMillis()).nextInt(HITS_COUNT);
                boolean contain = false;
                for (int j = i; j >= 0; j--)
                {
                    if (nextInt == shouldHit[j])
                    {
                        contain = true;
                        break;
                    }
                }
                if (!contain)
                {
                    shouldHit[i] = nextInt;
                    filled = true;
                }
            }
        }

        this.times = 0;
    }

    public static void main(String[] args)
    {
        HitRate rate = new HitRate(8);
        while (true)
        {
            if (rate.isHit())
            {
                System.out.println("hit it ");

            }
            else
            {
                System.out.println("nothing :(");
            }

            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ie)
            {
            }
        }

    }
}
