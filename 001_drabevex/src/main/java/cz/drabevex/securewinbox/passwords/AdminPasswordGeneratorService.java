/*
 * Derives admin passwords that are repeatable for the same inputs on the same calendar day. A MAC
 * digest is built from the hex client form of the seed base, the upper-cased MAC and a secret, and
 * is optionally hashed again with the upper-cased user name. That digest, the date as decimal text
 * and another secret form an RC4 key. The RC4 output over a buffer with one byte per pattern
 * character is mapped to characters by PasswordGenerator, using the platform's pattern.
 */
package cz.drabevex.securewinbox.passwords;

import cz.drabevex.libs.crypto.Hex;
import cz.drabevex.libs.crypto.MD5;
import cz.drabevex.libs.crypto.PasswordGenerator;
import cz.drabevex.libs.crypto.RC4;
import cz.drabevex.libs.util.ValueUtil;
import cz.drabevex.securewinbox.beans.AgentConfig;
import cz.drabevex.securewinbox.config.enums.AgentPlatform;
import cz.drabevex.securewinbox.config.enums.PasswordTarget;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

public class AdminPasswordGeneratorService
{
    private static final Locale LOCALE = new Locale("en");
	/**
	 * Appended after the digest and date to finish the RC4 key.
	 */
	private static final byte kPassConSecret[] = new byte[32];
	/**
	 * Mixed into every MAC digest and into the single-seed digest.
	 */
	private static final byte kSeedBaseSecret[] = new byte[16];
	private static final byte kSeedBaseClientSecret[] = new byte[16];

    /**
     * MD5 of the UTF-8 seed followed by kSeedBaseSecret, returned as 16 raw bytes; this path does
     * not use a MAC or a user.
     */
    public byte[] getDigestFor(final String seed16)
    {
        final MD5 md5 = new MD5();

        byte[] cipher = new byte[16];

        md5.update(seed16.getBytes(StandardCharsets.UTF_8));

        md5.update(kSeedBaseSecret);

        md5.md5final(cipher);

        return cipher;
    }

    public String getPasswordFor(final Calendar cal, final String mac, final String user, final AgentConfig agentConfig, final AgentPlatform agentPlatform)
    {
        final String pattern;
        final char[][] patternChars;
        final String usr;

        // With a USER password target the user name becomes an empty string, so only the MAC and
        // seed base feed the digest; a null platform keeps the user.
        if (agentPlatform != null && agentConfig.getPasswordTarget(agentPlatform) == PasswordTarget.USER)
        {
            usr = "";
        }
        else
        {
            usr = user;
        }

        // Only WINDOWS uses the full pattern; every other platform, and null, gets the simple
        // pattern.
        if (agentPlatform == AgentPlatform.WINDOWS)
        {
            pattern = agentConfig.getPattern();
        }
        else
        {
            pattern = agentConfig.getSimplePattern();
        }

        patternChars = agentConfig.getPatternChars();
        return getPasswordFor(cal, mac, usr, agentConfig.getSeedBase(), pattern, patternChars);
    }

    public String getPasswordFor(final String mac, final String user, final  AgentConfig agentConfig)
    {
        // Uses today's date and a null platform, so the user name is kept and the simple pattern
        // applies.
        return getPasswordFor(Calendar.getInstance(), mac, user, agentConfig, null);
    }

    private String getPasswordFor(final Calendar calendar, final String mac, final String user, final String seedBase, final String pattern, final char[][] patternChars)
    {
        // 256 bytes has room for the 16-byte digest, up to about ten date digits and the 32-byte
        // secret.
        final ByteBuffer seed = ByteBuffer.allocate(256);

        byte[] digest = getDigestBytesFor(mac, user, seedBase);

        seed.put(digest);

        final int date = getIntDate(calendar);

        final String dateStr = Integer.toString(date);

        seed.put(dateStr.getBytes(StandardCharsets.UTF_8));

        seed.put(kPassConSecret);

        // The key is only the filled prefix up to position, not the whole 256-byte array.
        final RC4 rc4 = new RC4(seed.array(), 0, seed.position());

        byte[] passwordData;

        passwordData = new byte[pattern.length()];

        // The buffer is filled with '-' before RC4 runs, so the bytes depend only on the key and
        // the pattern length.
        for (int i = 0; i < passwordData.length; ++i)
            passwordData[i] = '-';

        rc4.crypt(passwordData);
        return PasswordGenerator.getPassword(passwordData, pattern, patternChars);
    }


    public String getDigestFor(final String mac, final String seedBase)
    {
        return Hex.encode(getDigestBytesFor(mac, null, seedBase));
    }

    public String getDigestFor(final String mac, final String user, final String seedBase)
    {
        return Hex.encode(getDigestBytesFor(mac, user, seedBase));
    }

    public byte[] getDigestBytesFor(final String mac, final String user, final String seedBase)
    {
        // The seed base is first turned into its hex client form; callers that already hold that
        // form can use the byte[] overload.
        final byte[] seedBaseClient = getSeedBaseClient(seedBase).getBytes(StandardCharsets.UTF_8);

        return getDigestBytesFor(mac, user, seedBaseClient);
    }

    public byte[] getDigestBytesFor(final String mac, final String user, final byte[] seedBaseClient)
    {
    	MD5 md5 = new MD5();
    	byte[] cipher = new byte[16];

        md5.update(seedBaseClient);
        // The MAC is upper-cased with a fixed English locale, so "aa-bb" and "AA-BB" give the same
        // digest whatever the default locale.
        md5.update(mac.toUpperCase(LOCALE).getBytes(StandardCharsets.UTF_8));
        md5.update(kSeedBaseSecret);

        md5.md5final(cipher);

        // A non-empty user adds a second MD5 round over the MAC digest and the upper-cased user
        // name.
        if (ValueUtil.isNotEmpty(user))
        {
            md5 = new MD5();

            md5.update(cipher);
            md5.update(user.toUpperCase(LOCALE).getBytes(StandardCharsets.UTF_8));

            md5.md5final(cipher);
        }

        return cipher;
    }

    private int getIntDate(final Calendar calendar)
    {
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH) + 1;
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        final int date = dateToInt(year, month, day);

        return date;
    }

    private int dateToInt(final int year, final int month, final int day)
    {
        // The decimal digits read day, month as two digits, then year: day 12, month 4, year 1999
        // gives 12000000 + 40000 + 1999 = 12041999. A single-digit day gives a seven-digit string.
        return year + (month * 10000) + (day * 1000000);
    }

    /**
     * MD5 of the UTF-8 seed base followed by kSeedBaseClientSecret, hex-encoded; this is the
     * client form that the MAC digest uses.
     */
    public String getSeedBaseClient(final String seedBase)
    {
        final MD5 md5 = new MD5();
        final byte b_seedBase[] = new byte[16];
        final byte[] a_seedBase = seedBase.getBytes(StandardCharsets.UTF_8);

        md5.update(a_seedBase);
        md5.update(kSeedBaseClientSecret);
        md5.md5final(b_seedBase);

        return Hex.encode(b_seedBase);
    }
}
