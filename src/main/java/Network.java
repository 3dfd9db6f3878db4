/*
 * Talks to the game's HTTP server for sessions, login, registration, score submission,
 * leaderboards and achievements. Every request goes through post, which may append user
 * identifiers to URLs under Audio.baseUrl, and then through sendRequest, which performs the
 * exchange and records success in the shared result field. Callers read result right after post to
 * tell a transport failure from a server reply. Replies are parsed with DataInputStream and begin
 * with a status int, where 0 means success. The static session string is fetched on demand by
 * fetchSession and reused; several methods send a digest of the session text followed by the
 * account password.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Network
{
    /**
     * Written first in the submitted score payload.
     */
    private static int version = 4;
    /**
     * Raw reply text from the auth URL, null until fetchSession succeeds. A failed fetch leaves
     * the previous value in place.
     */
    public static String session;
    /**
     * 0 after the latest sendRequest returned data, -1 otherwise. Callers read it right after
     * post, so it describes only the most recent request.
     */
    private static int result;

    /**
     * Returns four ranks on success, or a one-element array holding the status on a server error
     * or exception. Returns {-1} when the transport fails. Returns null when online play is
     * allowed but no session can be fetched, and {1273} when a success reply has fewer than four
     * '|' fields.
     */
    public static int[] submitScore(String levelId, int score, int flag)
    {
        String playerName;
        // Online play uses the account name as the player name, and offline play uses the local
        // slot name; both the payload and its digest use this name.
        boolean online = GameScreen.canUseOnline(Level.current);

        if (online)
            playerName = Level.current.accountName;
        else
            playerName = Level.current.slotName;

        // Negative flags are sent as 0, so -3 becomes 0 and 5 stays 5.
        int clampedFlag = flag <= 0 ? 0 : flag;
        int ranks[] = null;

        if (session == null)
            fetchSession();

        // Offline submission also tries to fetch a session but goes on without one; only online
        // play requires it.
        if (online && session == null)
            return null;

        String credentials = "";
        // Offline play sends no login or password parameters.
        if (online)
            credentials = (new StringBuffer("&login=")).append(Cipher.encode(Level.current.accountName)).append("&password=").append(Cipher.digest((new StringBuffer(session + "")).append(Level.current.accountPassword).toString())).toString();

        int status = -1;

        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Field order is version, game id, level id, player name, score, flag, then a digest
            // of the level id, game id, name, score and flag joined together; the server must read
            // them in the same order.
            out.writeInt(version);
            out.writeInt(GameScreen.gameId);
            out.writeUTF(levelId);
            out.writeUTF(playerName);
            out.writeInt(score);
            out.writeInt(clampedFlag);
            out.writeUTF(Cipher.digest((new StringBuffer(levelId + "")).append(GameScreen.gameId).append(playerName).append(score).append(clampedFlag).toString()));
            // DataOutputStream writes straight through to the byte array, so the payload is
            // complete before close.
            byte payload[] = bytes.toByteArray();
            out.close();
            byte reply[] = post("POST", Audio.baseUrl, (new StringBuffer("action=submit_scores&dat=")).append(Cipher.encode(new String(Cipher.transform(payload)))).append(session != null ? (new StringBuffer("&session=")).append(session).toString() : "").append(credentials).append("&v=").append(2).append("&b_ver=").append(GameScreen.appVersion).append("&b_port=").append(GameScreen.portId).append("&b_prod=").append(GameScreen.prodId).append(GameScreen.systemParams).toString());

            // A nonzero result means the transport failed, reported as {-1}; otherwise a reply
            // with a nonzero leading status is returned as that status alone.
            if (result == 0)
            {
                if (reply != null)
                {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply));

                    if ((status = in.readInt()) == 0)
                    {
                        String parts[];

                        // A reply string of 3|120|45|8 gives the ranks {3, 120, 45, 8}; fields
                        // after the fourth are ignored.
                        if ((parts = MathUtil.split(in.readUTF(), '|')).length >= 4)
                        {
                            ranks = new int[4];
                            for (int j = 0; j < 4; j++)
                                ranks[j] = Integer.parseInt(parts[j]);
                        }
                        else
                            ranks = new int[] { 1273 };
                    }
                    else
                        ranks = new int[] { status };

                    in.close();
                }
            }
            else
                ranks = new int[] { -1 };
        }
        catch (Exception e)
        {
            // status is still -1 if the failure came before the status int was read. If parsing
            // failed after a 0 status, for example on a non-numeric rank, the result is {0}.
            ranks = new int[] { status };
            e.printStackTrace();
        }
        return ranks;
    }

    /**
     * Fills the caller's parallel arrays, where ranks, names and values at the same index describe
     * one entry. info[0] receives the index of the player's own entry or -1, and info[1] the
     * number of entries written. The request asks for the top 3 entries and for 3 entries above
     * and 3 below recordId.
     */
    public static int fetchScores(String url, String table, int type, int recordId, int offset, int count, int ranks[], String names[], int values[], int info[])
    {
        info[0] = -1;

        // Returns -1 without a request when no session exists and none can be fetched.
        if (session == null && fetchSession() != 0)
            return -1;

        int status = -1;

        try
        {
            String requestUrl = (new StringBuffer(url + "")).append("?action=get_scores").toString();
            String body = "";
            body = (new StringBuffer(body)).append("&game_id=").append(GameScreen.gameId).append("&table_id=").append(Cipher.encode(table)).append("&top_offset=").append(0).append("&top_count=").append(3).append("&record_id=").append(recordId).append("&above_count=").append(3).append("&below_count=").append(3).toString();
            body = (new StringBuffer(body)).append(session != null ? (new StringBuffer("&session=")).append(session).toString() : "").toString();
            body = (new StringBuffer(body)).append("&v=").append(2).append("&b_ver=").append(GameScreen.appVersion).append("&b_port=").append(GameScreen.portId).append("&b_prod=").append(GameScreen.prodId).append(GameScreen.systemParams).toString();

            byte data[] = post("POST", requestUrl, body);
            DataInputStream in;
            // When the transport fails, data is null, but the result test short-circuits before it
            // is wrapped, and -1 is returned.
            if (result == 0 && (status = (in = new DataInputStream(new ByteArrayInputStream(data))).readInt()) == 0)
            {
                // The count is capped at the shortest array, so the loop never indexes past any of
                // them.
                int total = clampEntryCount(in.readInt(), ranks, names, values);
                String fields[] = new String[4];

                for (int k = 0; k < total; k++)
                {
                    String line = in.readUTF();
                    // Each entry line is split on backslashes into rank, name, value and the
                    // own-entry marker.
                    Cipher.split(line, fields, '\\');
                    ranks[k] = Integer.parseInt(fields[0]);

                    names[k] = fields[1];
                    values[k] = Integer.parseInt(fields[2]);

                    // a non-empty fourth field marks the player's own entry
                    if (fields[3] != null && fields[3].length() > 0)
                        info[0] = k;
                }

                // info[1] is written only on success; a failure writes only info[0] = -1.
                info[1] = total;
            }
            return status;
        }

        catch (Exception e)
        {
            return status;
        }
    }

    /**
     * Sends the same request and does the same parsing as fetchScores after a 30 ms pause, but
     * never fetches or sends a session, and the body starts with game_id= rather than &game_id=.
     */
    public static int fetchScoresDelayed(String url, String table, int type, int recordId, int offset, int count, int ranks[], String names[], int values[], int info[])
    {
        info[0] = -1;

        int status = -1;

        try
        {
            // An interrupted sleep lands in the catch below and returns -1.
            Thread.sleep(30L);
            String requestUrl = (new StringBuffer(url + "")).append("?action=get_scores").toString();
            String body = "";
            body = (new StringBuffer(body)).append("game_id=").append(GameScreen.gameId).append("&table_id=").append(Cipher.encode(table)).append("&top_offset=").append(0).append("&top_count=").append(3).append("&record_id=").append(recordId).append("&above_count=").append(3).append("&below_count=").append(3).toString();
            body = (new StringBuffer(body)).append("&v=").append(2).append("&b_ver=").append(GameScreen.appVersion).append("&b_port=").append(GameScreen.portId).append("&b_prod=").append(GameScreen.prodId).append(GameScreen.systemParams).toString();

            byte data[] = post("POST", requestUrl, body);
            DataInputStream in;
            if (result == 0 && (status = (in = new DataInputStream(new ByteArrayInputStream(data))).readInt()) == 0)
            {
                int total = clampEntryCount(in.readInt(), ranks, names, values);
                String fields[] = new String[4];

                for (int k = 0; k < total; k++)
                {
                    String line = in.readUTF();
                    Cipher.split(line, fields, '\\');
                    ranks[k] = Integer.parseInt(fields[0]);

                    names[k] = fields[1];
                    values[k] = Integer.parseInt(fields[2]);

                    if (fields[3] != null && fields[3].length() > 0)
                        info[0] = k;
                }

                info[1] = total;
            }
            return status;
        }

        catch (Exception e)
        {
            return status;
        }
    }

    /**
     * Always fetches a new session first, because the password sent is a digest of the session
     * text followed by accountPassword and so differs per session.
     */
    public static int login(String name)
    {
        if (fetchSession() != 0)
            return -1;
        String requestUrl = (new StringBuffer(Audio.baseUrl + "")).append("?action=auth").toString();
        String body = "";
        body = (new StringBuffer(body)).append("&language=").append(Cipher.encode(Audio.language)).toString();
        body = (new StringBuffer(body)).append("&game_id=").append(GameScreen.gameId).toString();
        body = (new StringBuffer(body)).append("&login=").append(Cipher.encode(name)).toString();
        body = (new StringBuffer(body)).append("&password=").append(Cipher.digest((new StringBuffer(session + "")).append(Level.current.accountPassword).toString())).toString();
        body = (new StringBuffer(body)).append(session != null ? (new StringBuffer("&session=")).append(session).toString() : "").toString();
        body = (new StringBuffer(body)).append("&get_achievements").toString();
        body = (new StringBuffer(body)).append("&v=").append(2).append("&b_ver=").append(GameScreen.appVersion).append("&b_port=").append(GameScreen.portId).append("&b_prod=").append(GameScreen.prodId).append(GameScreen.systemParams).toString();

        byte data[];
        // A null reply means the transport failed or the status was not 200, and is reported as -1
        // before any parsing.
        if ((data = post("POST", requestUrl, body)) == null)
            return -1;
        int status = -1;

        if (result == 0)
            try
            {
                DataInputStream in;
                if ((status = (in = new DataInputStream(new ByteArrayInputStream(data))).readInt()) == 0)
                {
                    // A nonzero flag means a block of exactly syncedAchievements.length bytes
                    // follows, which overwrites the synced achievements and is saved. A short
                    // reply ends in an IOException that is swallowed, so status stays 0 and
                    // Level.save is skipped.
                    int achievementsFollow = in.readInt();
                    if (achievementsFollow != 0)
                    {
                        in.readFully(Level.current.syncedAchievements);
                        Level.save();
                    }
                }
                in.close();
            }
            catch (IOException e) { }
        return status;
    }

    /**
     * Sends the password through Cipher.encode rather than a session digest, so no session is
     * needed. Returns the server status, or -1 when the transport fails or the reply cannot be
     * read.
     */
    public static int register(String name, String password)
    {
        String requestUrl = (new StringBuffer(Audio.baseUrl + "")).append("?action=register").toString();
        String body = "";

        body = (new StringBuffer(body)).append("&login=").append(Cipher.encode(name)).toString();
        body = (new StringBuffer(body)).append("&password=").append(Cipher.encode(password)).toString();
        body = (new StringBuffer(body)).append("&email=").append(Cipher.encode(Audio.email)).toString();
        body = (new StringBuffer(body)).append("&phone=").append(Audio.phone).toString();
        body = (new StringBuffer(body)).append("&v=").append(2).append("&b_ver=").append(GameScreen.appVersion).append("&b_port=").append(GameScreen.portId).append("&b_prod=").append(GameScreen.prodId).append(GameScreen.systemParams).toString();

        return readStatusCode(post("POST", requestUrl, body));
    }

    /**
     * Uploads the transformed unsent achievements and, on status 0, reads back the synced ones.
     */
    public static int syncAchievements()
    {
        if (session == null && fetchSession() != 0)
            return -1;

        int status = -1;

        try
        {
            byte data[];
            // A null reply skips parsing and returns -1.
            if ((data = post("POST", (new StringBuffer(Audio.baseUrl + "")).append("?action=achievements").toString(), (new StringBuffer("")).append(session != null ? (new StringBuffer("&session=")).append(session).toString() : "").append("&game_id=").append(GameScreen.gameId).append("&achievements=").append(Cipher.encode(new String(Cipher.transform(Level.current.unsentAchievements)))).append("&v=").append(2).append("&b_ver=").append(GameScreen.appVersion).append("&v=").append(2).append("&b_port=").append(GameScreen.portId).append("&b_prod=").append(GameScreen.prodId).append(GameScreen.systemParams).toString())) != null)
            {
                DataInputStream in;
                if ((status = (in = new DataInputStream(new ByteArrayInputStream(data))).readInt()) == 0)
                    try
                    {
                        int count = in.readInt();

                        // The synced achievements are replaced only when the server's count equals
                        // their length.
                        // Otherwise they are kept and status stays 0.
                        if (count == Level.current.syncedAchievements.length)
                            for (int j = 0; j < count; j++)
                                Level.current.syncedAchievements[j] = in.readByte();
                    }
                    catch (Exception e)
                    {
                        // 1000013 marks a status-0 reply whose count or achievement bytes could
                        // not be read.
                        status = 1000013;
                    }
                in.close();
            }
        }
        catch (Exception e1) { }
        return status;
    }

    /**
     * A total of 7 with arrays of lengths 5, 6 and 10 gives 5, and a negative total gives 0.
     */
    private static int clampEntryCount(int total, int ranks[], String names[], int values[])
    {
        if (total < 0)
            return 0;
        return Math.min(total, Math.min(ranks.length, Math.min(names.length, values.length)));
    }

    /**
     * Yields -1 for a null reply, for a nonzero result, and when the first four bytes cannot be
     * read.
     */
    private static int readStatusCode(byte data[])
    {
        int status = -1;

        if (data == null)
            return -1;

        if (result == 0)
            try
            {
                DataInputStream in;
                status = (in = new DataInputStream(new ByteArrayInputStream(data))).readInt();
                in.close();
            }
            catch (IOException e) { }
        return status;
    }

    /**
     * Returns null for a null URL without sending anything or touching result.
     */
    public static final byte[] post(String method, String url, String body)
    {
        if (url == null)
            return null;

        // Only URLs under the base URL get gu and lid appended, and only when the cached tracking
        // entry verifies. The separator is '&' if the URL already has a query and '?' otherwise,
        // so base?action=auth becomes base?action=auth&gu=...&lid=...
        if (url.startsWith(Audio.baseUrl) && Input.verifyEntry(MathUtil.cache, new String(Audio.trackingKey), Main.engine.providerWidth))
        {
            String prefix;

            if (url.indexOf("?") >= 0)
                prefix = (new StringBuffer(url + "")).append("&").toString();
            else
                prefix = (new StringBuffer(url + "")).append("?").toString();

            url = (new StringBuffer(prefix)).append("gu=").append(Point.userGuid).append("&lid=").append(Point.licenseId).toString();
        }
        // A null body is passed on as null, so no request body is written.
        return sendRequest(method, url, body == null ? null : body.getBytes());
    }

    private static byte[] sendRequest(String method, String url, byte body[])
    {
        // result becomes 0 only after the whole body has been read, so any earlier return or
        // exception leaves it at -1.
        result = -1;
        HttpConnection connection = null;
        DataInputStream in = null;

        try
        {
            (connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE)).setRequestMethod(method);

            // This compares references; it holds for the "POST" literal every caller here passes,
            // because equal string literals are interned.
            if (method == "POST")
                connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

            connection.setRequestProperty("Connection", "close");

            if (body != null)
            {
                DataOutputStream out;
                (out = connection.openDataOutputStream()).write(body);
                out.close();
            }

            // A non-200 reply closes the connection and returns null with result still -1.
            if (connection.getResponseCode() != 200)
            {
                System.out.println(200);
                connection.close();
                return null;
            }

            // HttpConnection.getLength returns -1 when the length is unknown, which selects the
            // read-to-end loop below.
            int length = (int) connection.getLength();
            in = connection.openDataInputStream();

            if (length == 0)
                System.out.println("zero content-length");

            byte data[];

            // a negative length means the size is unknown, so read until end of stream
            if (length < 0)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                int read;
                while ((read = in.read()) >= 0)
                    out.write(read);
                data = bytes.toByteArray();
            }
            else
            {
                // A length of 0 gives an empty array and result 0, not null.
                data = new byte[length];
                in.readFully(data);
            }

            in.close();
            connection.close();
            result = 0;
            return data;
        }
        catch (Exception e)
        {
            // in can still be null if the failure happened before it was opened; the inner catch
            // absorbs that.
            try { in.close(); } catch (Exception e1) { }
            try { connection.close(); } catch (Exception e1) { }
            result = -1;
            return null;
        }
    }

    /**
     * Without a non-empty account name and a non-empty password, the URL is anonymous. Otherwise a
     * session is needed, and null is returned if none can be fetched. Both forms ask for the top
     * 10 of the global table.
     */
    public static String buildScoresUrl(String table, int userId)
    {
        String url = Audio.scoresUrl;

        if (Level.current.accountName == null || Level.current.accountPassword == null || Level.current.accountName.length() <= 0 || Level.current.accountPassword.length() <= 0)
        {
            url = (new StringBuffer(String.valueOf(url))).append("?game_id=").append(GameScreen.gameId).append("&top_offset=").append(0).append("&top_count=").append(10).append("&above_count=").append(0).append("&below_count=").append(0).append("&record_id=").append(userId).append("&table=").append(Cipher.encode(table)).append("&type=global").toString();
        }

        else
        {
            if (session == null && fetchSession() != 0)
                return null;

            url = (new StringBuffer(String.valueOf(url))).append("?game_id=").append(GameScreen.gameId).append("&top_offset=").append(0).append("&top_count=").append(10).append("&above_count=").append(0).append("&below_count=").append(0).append("&record_id=").append(userId).append("&table=").append(Cipher.encode(table)).append("&type=global").append("&login=").append(Cipher.encode(Level.current.accountName)).append("&password=").append(Cipher.digest((new StringBuffer(session + "")).append(Level.current.accountPassword).toString())).toString();
        }
        return url;
    }

    /**
     * Takes the whole reply body as the session text, one byte per char, and returns 0 on success
     * or 1 on failure. A null reply makes the ByteArrayInputStream constructor throw, giving
     * status 1 and leaving session unchanged.
     */
    public static int fetchSession()
    {
        int status;

        try
        {
            String body = "";

            body = (new StringBuffer(body)).append("&v=").append(2).append("&b_ver=").append(GameScreen.appVersion).append("&b_port=").append(GameScreen.portId).append("&b_prod=").append(GameScreen.prodId).append(GameScreen.systemParams).toString();

            byte data[] = post("POST", Audio.authUrl, body);
            DataInputStream in;

            (in = new DataInputStream(new ByteArrayInputStream(data))).available();

            StringBuffer text = new StringBuffer();
            int ch;
            while ((ch = in.read()) != -1)
                text.append((char) ch);
            in.close();

            session = text.toString();

            status = 0;
        }
        catch (Exception e)
        {
            status = 1;
        }

        return status;
    }

    /**
     * Appends the app flag, password digest and login only when online play is allowed, the URL
     * contains the portal host string and a session exists. Otherwise url is returned unchanged.
     */
    public static final String attachAuthCredentials(String url)
    {
        // All three conditions must hold; otherwise the URL is returned without any parameters
        // added.
        if (GameScreen.canUseOnline(Level.current) && url.indexOf("wap.gameportal.example") != -1 && session != null)
            url = (new StringBuffer(String.valueOf(url))).append("?app=").append(1).append("&password=").append(Cipher.digest((new StringBuffer(session + "")).append(Level.current.accountPassword).toString())).append("&login=").append(Cipher.encode(Level.current.accountName)).toString();
        return url;
    }
}
