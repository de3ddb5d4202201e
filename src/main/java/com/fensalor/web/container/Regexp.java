/*
 * Matches strings against wildcard patterns in which '*' stands for any run of characters. The
 * constructor splits a pattern once into a literal prefix, the literal segments between stars and
 * a literal suffix. matches checks those pieces against a string region, and getMatches calls it
 * to find how long a leading part of a string matches, backing off at '/'. comp orders two
 * patterns.
 */
package com.fensalor.web.container;

/**
 * This class is just a wrapper class for regular expression, at the
 * moment it can only implement wildcard match.
 */
class Regexp
{
    boolean ignoreCase;
    String exp;
    String prefix;
    String suffix;
    boolean exact;
    int prefixLen;
    int suffixLen;
    /**
     * For an exact pattern this is its whole length; otherwise it is the sum of all literal
     * pieces, which is the shortest string that can match.
     */
    int totalLen;
    /**
     * Holds the literal segments between consecutive stars, in order, and stays null when the
     * pattern has fewer than two stars.
     */
    String mids[];

    Regexp(String exp)
    {
        this.exp = exp;

        int pos1, pos2;
        pos1 = exp.indexOf('*');
        pos2 = exp.lastIndexOf('*');
        if (pos1 < 0)
        {
            totalLen = exp.length();
            exact = true;
        }
        else
        {
            prefix = exp.substring(0, pos1);
            prefixLen = pos1;
            suffix = exp.substring(pos2+1);
            suffixLen = suffix.length();
            totalLen = prefixLen + suffixLen;

            int cnt = 0;
            // Counts the stars before the last one, which equals the number of middle segments:
            // "a*b*c*d" has stars at 1, 3 and 5, giving 2.
            for (int i = pos1; i < pos2 && i >= 0;
                 i = exp.indexOf('*', i+1))
                cnt++;

            if (cnt > 0)
            {
                mids = new String[cnt];
                pos2 = pos1;
                for (int i = 0; i < mids.length; i++)
                {
                    pos1 = pos2 + 1;
                    pos2 = exp.indexOf('*', pos1);
                    if (pos1 >= pos2)
                    {
                        mids[i] = "";
                        continue;
                    }
                    mids[i] = exp.substring(pos1, pos2);
                    totalLen += mids[i].length();
                }
            }
        }
    }

    final boolean matches(String str)
    {
        return matches(str, 0, str.length());
    }

    boolean matches(String s, int off, int len)
    {
        if (exact)
        {
            return len == totalLen
                && exp.regionMatches(ignoreCase, 0, s, off, len);
        }

        // Requiring at least totalLen characters keeps the prefix and suffix regions from
        // overlapping.
        if (len < totalLen)
            return false;

        // check prefix and suffix
        if ((prefixLen > 0
             && !prefix.regionMatches(ignoreCase, 0, s, off, prefixLen))
            ||
            (suffixLen > 0
             && !suffix.regionMatches(ignoreCase, 0, 
                                      s, off+len-suffixLen, suffixLen)))
        {
            return false;
        }
        
        if (mids == null)
            return true;

        // Each middle segment is taken at its leftmost place after the previous one and before the
        // suffix, which leaves the most room for the segments after it.
        int n = mids.length;
        int i = off + prefixLen;
        int max = off + len - suffixLen;
        for (int k = 0; k < n; k++)
        {
            String s1 = mids[k];
            int l1 = s1.length();
            while (i+l1 <= max && !s1. regionMatches(ignoreCase, 0, s, i, l1))
                i++;
            if (i+l1 <= max)
                i += l1;
            else
                return false;
        }

        return true;
    }

    final int getMatches(String str)
    {
        return getMatches(str, 0, str.length());
    }

    int getMatches(String str, int off, int maxLen)
    {
        if (!exact&& prefixLen > 0 && mids == null && suffixLen == 0 && 
            prefix.charAt(prefixLen-1) == '/') {
            if (maxLen >= prefixLen - 1 && 
                (maxLen < prefixLen || str.charAt(off+prefixLen-1) == '/')) {
                if (prefix.regionMatches(ignoreCase, 0, str, off, prefixLen-1))
                    return prefixLen - 1;
                return -1;
            }
            return -1;
        }
        // Otherwise the whole length is tried first. Only when there is a suffix is each shorter
        // length ending just before a '/' tried next: "*.jsp" on "/a.jsp/extra" fails at 12 and
        // matches at 6.
        for (int i = maxLen; i >= 0; )
        {
            if (matches(str, off, i))
                return i;
            if (suffixLen == 0)
                return -1;
            // back off to the previous '/'
            while (--i > 0 && str.charAt(off+i) != '/');
        }

        return -1;
    }

    /**
     * The sign ranks exact patterns above wildcard ones, and longer exact ones higher. Wildcard
     * patterns are ranked by prefix length, then pairwise middle-segment lengths, then segment
     * count, then suffix length.
     */
    static final int comp(Regexp r1, Regexp r2)
    {
        if (r1.exact)
            return r2.exact ? r1.totalLen - r2.totalLen : 1;
        else if (r2.exact)
            return -1;

        if (r1.prefixLen != r2.prefixLen)
            return r1.prefixLen - r2.prefixLen;

        int n1 = r1.mids != null ? r1.mids.length : 0;
        int n2 = r2.mids != null ? r2.mids.length : 0;
        if (n1 != 0 || n2 != 0)
        {
            for (int k = 0; k < n1 && k < n2; k++)
            {
                int len1 = r1.mids[k].length();
                int len2 = r2.mids[k].length();
                if (len1 != len2)
                    return len1 - len2;
            }
            if (n1 != n2)
                return n1 - n2;
        }

        return r1.suffixLen - r2.suffixLen;
    }

    /**
     * Command-line driver that prints each argument split at the index getMatches returns for the
     * first argument's pattern, ignoring case.
     */
    public static void main(String[] args)
    {
        Regexp re = new Regexp(args[0]);
        re.ignoreCase = true;
        for (int i = 1; i < args.length; i++)
        {
            System.out.print("<" + args[i] + "> ");
            int pos = re.getMatches(args[i]);
            if (pos < 0)
                System.out.print("no match!\n");
            else
            {
                System.out.print("<" + args[i].substring(0, pos) + "> ");
                System.out.print("<" + args[i].substring(pos) + ">\n");
            }
        }
    }
}
