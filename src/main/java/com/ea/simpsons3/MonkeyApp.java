/*
 * MIDlet entry point that reads an exit link from a bundled text resource when it is constructed,
 * then gives the display to a singleton game canvas. The lifecycle callbacks forward to the
 * canvas. The first startApp resets loading and starts the game thread, and later calls resume a
 * paused canvas. The static instance lets launchUrl ask the platform to open a link and then
 * destroy the app.
 */
package com.ea.simpsons3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public final class MonkeyApp extends MIDlet
{

    public MonkeyApp()
    {
        initialized = false;
        instance = this;
        // Reads the bundled config file line by line; only the third line's value is kept
        String path = "/xjoys.txt";
        InputStream in = "".getClass().getResourceAsStream(path);
        readLine(in);
        extractValue(readLine(in));
        String line = readLine(in);
        // The value of the third line becomes the link that exit() opens.
        exitUrl = extractValue(line);
        // The remaining five lines are read and discarded.
        readLine(in);
        readLine(in);
        readLine(in);
        readLine(in);
        readLine(in);
        try
        {
            in.close();
        }
        catch(Exception exception) { }
        mDisplay = Display.getDisplay(this);
        GameScreen.init(this);
        canvas = GameScreen.getInstance();
    }

    public final void startApp()
    {
        canvas.setFullScreenMode(true);
        if (mDisplay.getCurrent() != canvas)
        {
            // showing the canvas again would make the host hide it after resume()
            mDisplay.setCurrent(canvas);
        }
        canvas.setFullScreenMode(true);
        // This flag makes the loading reset and thread start happen only on the first startApp,
        // not on each return from pause.
        if(!initialized)
        {
            canvas.resetLoading();
            initialized = true;
            canvas.startGameThread();
        }
        if(canvas.isPaused())
        {
            canvas.resume();
        }
    }

    public final void pauseApp()
    {
        if(canvas != null)
        {
            canvas.pause();
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        if(canvas != null)
        {
            canvas.shutdown();
        }
        notifyDestroyed();
    }

    public static void launchUrl(String url)
    {
        try
        {
            instance.platformRequest(url);
        }
        catch(Exception exception) { }
        finally
        {
            // The finally block destroys the app whether platformRequest succeeds or throws.
            instance.destroyApp(true);
        }
    }

    // Leaving from the exit screen or the menu opens the link configured in /xjoys.txt
    public static void exit(MonkeyApp app)
    {
        launchUrl(exitUrl);
    }

    private static String readLine(InputStream in)
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int c;
            // Reads bytes until end of stream or a line feed (10), and drops carriage returns
            // (13), so CRLF and LF lines give the same text.
            while((c = in.read()) != -1 && c != 10) 
            {
                if(c != 13)
                {
                    buffer.write(c);
                }
            }
            buffer.close();
            byte bytes[];
            // A non-empty line is decoded. An empty line ended by a newline gives "", end of
            // stream with nothing read gives null, and a read error gives "x".
            if((bytes = buffer.toByteArray()).length > 0)
            {
                return decodeUtf(bytes);
            }
            if(c != -1)
            {
                return "";
            }
            return null;
        }
        catch(Exception exception)
        {
            return "x";
        }
    }

    // Prepends the two-byte length so the raw bytes can be decoded with readUTF
    private static String decodeUtf(byte bytes[])
    {
        if(bytes == null)
        {
            return null;
        }
        try
        {
            int length;
            byte prefixed[] = new byte[(length = bytes.length) + 2];
            // The length is written big-endian, so 300 bytes become the prefix 0x01, 0x2C.
            // Malformed modified UTF-8 makes readUTF throw, and null is returned.
            prefixed[0] = (byte)(length >>> 8);
            prefixed[1] = (byte)length;
            System.arraycopy(bytes, 0, prefixed, 2, length);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(prefixed));
            return in.readUTF();
        }
        catch(Exception exception) { }
        return null;
    }

    private static String extractValue(String line)
    {
        // "key:value" gives "value". With no colon, indexOf returns -1, so the whole line is
        // returned.
        return line.substring(line.indexOf(":") + 1);
    }

    private Display mDisplay;
    public static MonkeyApp instance = null;
    private GameScreen canvas;
    /**
     * This field is set once by the constructor and read by exit().
     */
    public static String exitUrl;
    private boolean initialized;
}
