package com.briberia.streaming.tools.media.capture.File;

import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.MediaLocator;

public class FileDeviceQuery extends CaptureDeviceInfo
{
    private static final long serialVersionUID = 5554654867320120734L;

    private transient Capture capture;

    /**
     * Formats found by probing, kept in insertion order; buffer is scratch space reused by every
     * probe read.
     */
    private transient Vector vecFormats = new Vector();
    private transient int buffer[] = new int[1920000];

    protected transient Dimension[] sizes = new Dimension[] 
    {
        new Dimension(160, 120), new Dimension(320, 240), new Dimension(640, 384),
        new Dimension(640, 480), new Dimension(680, 384), new Dimension(800, 600),
        new Dimension(1024, 768), new Dimension(1280, 768), new Dimension(1360, 768),
        new Dimension(1280, 1024), new Dimension(1600, 1200)
    };

    public static String deviceName(String filename) { return "mediafile:"+filename; }

    /**
     * A linear scan with equals skips duplicates, so each format is listed once, in the order
     * first found.
     */
    private void addFormat(Format fin)
    {
        Enumeration enumeration = vecFormats.elements();
        while(enumeration.hasMoreElements()==true)
       {
            Format f = (Format) enumeration.nextElement();
            if( f.equals(fin) )
                return;
        }
        vecFormats.addElement(fin);
    }

    /**
     * Skips the size if setFormat returns a negative value. Otherwise it tries up to 5 reads; the
     * first non-negative read adds the format and stops. If all 5 reads fail, the size is left
     * out.
     */
    private void tryFormat(Capture capture, int width, int height)
    {
        if( capture.setFormat(width, height, 30) < 0 )
            return;
        if( capture.start() < 0 )
            return;
        for(int i = 0; i < 5; i++)
       {
           if( capture.readNextFrame(buffer, 0, buffer.length) >= 0 )
          {
                Format f = capture.getFormat( new Dimension(width, height), 30 );
                if( f != null )
                    addFormat( f );
                capture.stop();
                return;
            }
        }
        capture.stop();
    }

    /**
     * Sets the inherited name, locator and formats fields; the formats array is copied from
     * vecFormats in the same order.
     */
    private void init(Capture capture, String filename)
    {
        name = deviceName(filename);
        locator = new MediaLocator(capture.getType() + "://" + filename);
        System.out.println("Init FileDeviceQuery: " + filename + " locator=" + locator);
       
        for (int iSize = 0; iSize < sizes.length; iSize++) {
            tryFormat(capture, sizes[iSize].width, sizes[iSize].height);
        }

        formats = new Format[vecFormats.size()];
        Enumeration enumeration = vecFormats.elements();
        int i = 0;

        while(enumeration.hasMoreElements()==true)
       {
            Format f = (Format) enumeration.nextElement();
            formats[i++] = f;
        }
    }

    public FileDeviceQuery(Capture capture, String filename)
    {
        init(capture, filename);
    }

    /**
     * num selects file "stream_"+num, as in Capture.getCaptureDevice(int).
     */
    public FileDeviceQuery(int num)
    {
        capture = Capture.getCaptureDevice(num);
        init(capture, capture.getFilename());
        capture.close();
    }

    public FileDeviceQuery(String filename)
    {
        capture = Capture.getCaptureDevice(filename);
        init(capture, filename);
        capture.close();
    }

}
