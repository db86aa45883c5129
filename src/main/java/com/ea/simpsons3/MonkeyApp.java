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
        String s = "/xjoys.txt";
        Object obj = "".getClass().getResourceAsStream(s);
        readLine(((InputStream) (obj)));
        extractValue(readLine(((InputStream) (obj))));
        String s1 = readLine(((InputStream) (obj)));
        s = extractValue(s1);
        configValue = s;
        readLine(((InputStream) (obj)));
        readLine(((InputStream) (obj)));
        readLine(((InputStream) (obj)));
        readLine(((InputStream) (obj)));
        readLine(((InputStream) (obj)));
        try
        {
            ((InputStream) (obj)).close();
        }
        catch(Exception exception) { }
        mDisplay = Display.getDisplay(this);
        GameScreen.init(this);
        canvas = GameScreen.getInstance();
    }

    public final void startApp()
    {
        GameScreen canvas1 = canvas;
        canvas1.setFullScreenMode(true);
        if (mDisplay.getCurrent() != canvas1)
        {
            // showing the canvas again would make the host hide it after resume()
            mDisplay.setCurrent(canvas1);
        }
        canvas1.setFullScreenMode(true);
        if(!initialized)
        {
            canvas1.resetLoading();
            initialized = true;
            canvas1.startGameThread();
        }
        if(canvas1.isPaused())
        {
            canvas1.resume();
        }
    }

    public final void pauseApp()
    {
        if(canvas != null)
        {
            canvas.pause();
        }
    }

    public final void destroyApp(boolean flag)
    {
        if(canvas != null)
        {
            canvas.shutdown();
        }
        notifyDestroyed();
    }

    public static void launchUrl(String s)
    {
        try
        {
            instance.platformRequest(s);
        }
        catch(Exception exception) { }
        finally
        {
            instance.destroyApp(true);
        }
    }

    // Leaving from the exit screen or the menu opens the link configured in /xjoys.txt
    public static void exit(MonkeyApp app)
    {
        launchUrl(configValue);
    }

    private static String readLine(InputStream inputstream)
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            int i;
            while((i = inputstream.read()) != -1 && i != 10) 
            {
                if(i != 13)
                {
                    ((ByteArrayOutputStream) (bytearrayoutputstream)).write(i);
                }
            }
            bytearrayoutputstream.close();
            byte abyte0[];
            if((abyte0 = bytearrayoutputstream.toByteArray()).length > 0)
            {
                return decodeUtf(abyte0);
            }
            if(i != -1)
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
    private static String decodeUtf(byte abyte0[])
    {
        if(abyte0 == null)
        {
            return null;
        }
        try
        {
            int i;
            byte abyte1[] = new byte[(i = abyte0.length) + 2];
            abyte1[0] = (byte)(i >>> 8);
            abyte1[1] = (byte)i;
            System.arraycopy(abyte0, 0, abyte1, 2, i);
            Object obj = new ByteArrayInputStream(abyte1);
            obj = new DataInputStream(((InputStream) (obj)));
            return ((DataInputStream) (obj)).readUTF();
        }
        catch(Exception exception) { }
        return null;
    }

    private static String extractValue(String s)
    {
        return s = s.substring(s.indexOf(":") + 1);
    }

    private Display mDisplay;
    public static MonkeyApp instance = null;
    private GameScreen canvas;
    public static String configValue;
    private boolean initialized;
}
