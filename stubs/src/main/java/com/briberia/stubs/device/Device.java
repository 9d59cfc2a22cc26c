package com.briberia.stubs.device;

import com.briberia.streaming.tools.MTAnalogScopeStream;
import com.briberia.streaming.tools.MTAudioMeterDataStream;
import com.briberia.streaming.tools.MTJpegStream;
import com.briberia.streaming.tools.MTPushBufferInactivityException;
import com.briberia.streaming.tools.MTPushBufferStream;
import com.briberia.streaming.tools.MTRawDataConsumer;
import com.briberia.streaming.tools.MTRawDataProducer;
import com.briberia.streaming.tools.MTRtpHelper;
import com.briberia.streaming.tools.MTRtpTransmitter;
import com.briberia.streaming.tools.media.MTRegisterTask;
import com.briberia.streaming.tools.media.util.AlmCalculator;
import com.briberia.stubs.gateway.Gateway;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Stands in for the devices whose streams the scope, RALM, caption and video viewers show: a line
 * scope (analog CVBS and SDI lines), a remote audio level meter, a line-21 caption grabber and a
 * JPEG camera that stamps a timecode. Each Device is the MTRawDataProducer of one stream and hands
 * it generated data at the device's rate; main sends the streams through the project's
 * MTRtpTransmitter, which writes NAME.sdp into MTRtpHelper's movies path for the streaming server.
 * <ul>
 * <li>jpeg: 320x240 colour bars with a moving box, each frame with a JPEGTimecodeEffect comment
 * segment (FF FE 00 08 'T' 'C' hh mm ss ff, BCD) before EOI; time of day at 30 (25 with -pal)
 * frames/s.</li>
 * <li>analog: 75 % colour bars of line 100 as 10-bit composite samples (13.5 MHz, blanking at 256,
 * 0.5 code per mV), NTSC 858 samples or PAL lines n and n+1; version 2, the colour frame as field.</li>
 * <li>digital: one SDI 4:2:2 line of 75 % colour bars (EAV, HANC, SAV, 720 active), 525 or 625.</li>
 * <li>ralm: mtralm records (AlmCalculator layout) of a stereo level moving between -40 and 0 dBFS.</li>
 * <li>line21: field-1 EIA-608 byte pairs with odd parity, 3 per 100 ms: every 2 s a CC1 pop-on
 * caption of the text and a counter, the XDS program name and content advisory, null pairs between.</li>
 * </ul>
 * Usage: Device NAME KIND... [-pal] [-caption TEXT]
 */
public class Device implements MTRawDataProducer, Runnable
{
    private static final Logger log = Logger.getLogger(Device.class);

    public static final String[] KINDS = {"jpeg", "analog", "digital", "ralm", "line21"};

    /** 75 % colour bars: white, yellow, cyan, green, magenta, red, blue, black (R, G, B) */
    private static final double[][] BARS = {{1, 1, 1}, {1, 1, 0}, {0, 1, 1}, {0, 1, 0}, {1, 0, 1}, {1, 0, 0},
	    {0, 0, 1}, {0, 0, 0}};

    private static final int SCOPE_LINE = 100;
    private static final int CAPTION_PAIRS = 60;	// 2 s of pairs a caption

    private final String m_Kind;
    private final boolean m_Pal;
    private final String m_Caption;
    private final Vector m_Consumers = new Vector();
    private volatile Thread m_Thread;
    private int m_Count = 0;
    private byte[] m_Pairs;
    private int m_PairsPos;

    public Device(String kind, boolean pal, String caption)
    {
	m_Kind = kind;
	m_Pal = pal;
	m_Caption = caption;
    }

    /** The transmitter's stream for this device's kind. */
    public MTPushBufferStream createStream()
    {
	if(m_Kind.equals("jpeg"))
	    return new MTJpegStream(this);
	if(m_Kind.equals("analog"))
	    return new MTAnalogScopeStream(this);
	if(m_Kind.equals("digital"))
	    return new MTDigitalScopeStream(this);
	if(m_Kind.equals("ralm"))
	    return new MTAudioMeterDataStream(this);
	if(m_Kind.equals("line21"))
	    return new MTLine21Stream(this);
	throw new IllegalArgumentException("Unknown stream kind " + m_Kind);
    }

    public void addConsumer(MTRawDataConsumer mtrdc)
    {
	if(!m_Consumers.contains(mtrdc))
	    m_Consumers.add(mtrdc);
    }

    public boolean isConsumer(MTRawDataConsumer mtrdc)
    {
	return m_Consumers.contains(mtrdc);
    }

    public void removeConsumer(MTRawDataConsumer mtrdc)
    {
	m_Consumers.remove(mtrdc);
    }

    public void start()
    {
	m_Thread = new Thread(this, "Device-" + m_Kind);
	m_Thread.setDaemon(true);
	m_Thread.start();
    }

    public void stop()
    {
	m_Thread = null;
    }

    /** Interval between two data slices, in ms. */
    private long period()
    {
	if(m_Kind.equals("ralm"))
	    return 40;
	if(m_Kind.equals("line21"))
	    return 100;
	return m_Pal ? 40 : 33;
    }

    public void run()
    {
	long next = System.currentTimeMillis();
	while(m_Thread == Thread.currentThread())
	{
	    try
	    {
		byte[] data = nextData();
		Object[] consumers = m_Consumers.toArray();
		for(int i = 0; i < consumers.length; i++)
		{
		    try
		    {
			((MTRawDataConsumer)consumers[i]).updateData(data, 0, data.length);
		    }
		    catch(MTPushBufferInactivityException e)
		    {
			log.warn("run - " + e.getMessage());
		    }
		}
		next += period();
		Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
	    }
	    catch(InterruptedException e)
	    {
		return;
	    }
	    catch(IOException e)
	    {
		log.error("run - " + m_Kind, e);
	    }
	}
    }

    /** The next data slice of this device. */
    byte[] nextData() throws IOException
    {
	int n = m_Count++;
	if(m_Kind.equals("jpeg"))
	    return jpegFrame(n);
	if(m_Kind.equals("analog"))
	{
	    int field = n % (m_Pal ? 8 : 4);
	    return scopeFrame(2, m_Pal ? 1 : 0, field, SCOPE_LINE, m_Pal ? palLines(field) : ntscLine());
	}
	if(m_Kind.equals("digital"))
	    return scopeFrame(0, m_Pal ? 6 : 5, 0, SCOPE_LINE, sdiLine());
	if(m_Kind.equals("ralm"))
	    return ralmRecord(n);
	return line21Pairs();
    }

    // ---------------------------------------------------------------- JPEG

    private byte[] jpegFrame(int n) throws IOException
    {
	int fps = m_Pal ? 25 : 30;
	Calendar c = Calendar.getInstance();
	int[] tc = {c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
		c.get(Calendar.MILLISECOND) * fps / 1000};

	BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
	Graphics2D g = img.createGraphics();
	for(int i = 0; i < 7; i++)
	{
	    g.setColor(new Color((float)(0.75 * BARS[i][0]), (float)(0.75 * BARS[i][1]), (float)(0.75 * BARS[i][2])));
	    g.fillRect(i * 320 / 7, 0, 320 / 7 + 1, 160);
	}
	g.setColor(Color.WHITE);
	g.fillRect((n * 4) % 300, 170, 20, 20);
	g.setFont(new Font("Monospaced", Font.BOLD, 18));
	g.drawString(String.format("%02d:%02d:%02d:%02d", tc[0], tc[1], tc[2], tc[3]), 10, 225);
	g.dispose();

	ByteArrayOutputStream out = new ByteArrayOutputStream();
	ImageIO.write(img, "jpg", out);
	byte[] jpg = out.toByteArray();

	// The timecode segment goes right before EOI (the last two bytes).
	byte[] frame = new byte[jpg.length + 10];
	System.arraycopy(jpg, 0, frame, 0, jpg.length - 2);
	byte[] seg = {(byte)0xFF, (byte)0xFE, 0, 8, 'T', 'C', bcd(tc[0]), bcd(tc[1]), bcd(tc[2]), bcd(tc[3])};
	System.arraycopy(seg, 0, frame, jpg.length - 2, seg.length);
	frame[frame.length - 2] = (byte)0xFF;
	frame[frame.length - 1] = (byte)0xD9;
	return frame;
    }

    private static byte bcd(int v)
    {
	return (byte)((v / 10) << 4 | v % 10);
    }

    // ---------------------------------------------------------------- scope lines

    private static double luma(double[] rgb)
    {
	return 0.75 * (0.299 * rgb[0] + 0.587 * rgb[1] + 0.114 * rgb[2]);
    }

    /** U (B-Y) and V (R-Y) of a 75 % bar, composite weighting */
    private static double[] uv(double[] rgb)
    {
	double y = luma(rgb);
	return new double[] {0.493 * (0.75 * rgb[2] - y), 0.877 * (0.75 * rgb[0] - y)};
    }

    /**
     * One NTSC line from the sync leading edge, 858 samples: sync, burst at 180 degrees, then
     * 7.5 IRE setup and 8 bars of 86 samples from sample 148.
     */
    static int[] ntscLine()
    {
	int[] s = new int[858];
	double d = 2 * Math.PI * 227.5 / 858;
	for(int i = 0; i < s.length; i++)
	{
	    double ph = i * d, ire = 0;
	    if(i < 63)
		ire = -40;
	    else if(i >= 72 && i < 106)
		ire = -20 * Math.sin(ph);
	    else if(i >= 148 && i < 148 + 8 * 86)
	    {
		double[] bar = BARS[(i - 148) / 86], uv = uv(bar);
		ire = 7.5 + 92.5 * (luma(bar) + uv[0] * Math.sin(ph) + uv[1] * Math.cos(ph));
	    }
	    s[i] = (int)Math.round(256 + 0.5 * 7.143 * ire);
	}
	return s;
    }

    /**
     * PAL lines SCOPE_LINE and the next, 2 x 864 samples, bars of 85 samples from sample 162. The
     * sign of V and of the burst's V part follows the PAL switch of the colour frame and line
     * parity.
     */
    static int[] palLines(int colorFrame)
    {
	int[] s = new int[1728];
	double d = 2 * Math.PI * 4.43361875 / 13.5;
	boolean orient = colorFrame == 0 || colorFrame == 3 || colorFrame == 4 || colorFrame == 7;
	for(int i = 0; i < s.length; i++)
	{
	    int k = i % 864;
	    double vSign = (orient ^ ((SCOPE_LINE + i / 864) % 2 == 1)) ? -1 : 1;
	    double ph = i * d, mv = 0;
	    if(k < 63)
		mv = -300;
	    else if(k >= 76 && k < 107)
		mv = 150 * (Math.cos(Math.toRadians(135)) * Math.sin(ph) + vSign * Math.sin(Math.toRadians(135)) * Math.cos(ph));
	    else if(k >= 162 && k < 162 + 8 * 85)
	    {
		double[] bar = BARS[(k - 162) / 85], uv = uv(bar);
		mv = 700 * (luma(bar) + uv[0] * Math.sin(ph) + vSign * uv[1] * Math.cos(ph));
	    }
	    s[i] = (int)Math.round(256 + 0.5 * mv);
	}
	return s;
    }

    /** One SDI line: EAV, HANC (blanking), SAV, then 8 bars of 90 Y samples (Cb Y Cr Y, Rec. 601). */
    private int[] sdiLine()
    {
	int len = m_Pal ? 1728 : 1716;
	int sav = len - 1444;
	int[] s = new int[len];
	for(int i = 0; i < len; i++)
	    s[i] = i % 2 == 0 ? 512 : 64;
	s[0] = 0x3FF; s[1] = 0; s[2] = 0; s[3] = 0x274;
	s[sav] = 0x3FF; s[sav + 1] = 0; s[sav + 2] = 0; s[sav + 3] = 0x200;
	for(int k = 0; k < 360; k++)
	{
	    double[] bar = BARS[2 * k / 90];
	    double y = 0.299 * bar[0] + 0.587 * bar[1] + 0.114 * bar[2];
	    int w = sav + 4 + 4 * k;
	    s[w] = (int)Math.round(512 + 0.75 * 448 * (bar[2] - y) / 0.886);
	    s[w + 1] = s[w + 3] = (int)Math.round(64 + 0.75 * 876 * y);
	    s[w + 2] = (int)Math.round(512 + 0.75 * 448 * (bar[0] - y) / 0.701);
	}
	return s;
    }

    /**
     * A scope frame as the scope packetizers take it: the 4-byte header (version, video format,
     * field, line number), then the 10-bit samples, 4 in 5 bytes (low bytes, then the high bit
     * pairs of samples 0..3 from bit 7 down).
     */
    static byte[] scopeFrame(int version, int format, int field, int line, int[] samples)
    {
	byte[] b = new byte[4 + 5 * ((samples.length + 3) / 4)];
	b[0] = (byte)(version << 6);
	b[2] = (byte)(format << 5 | (field & 7) << 2 | (line >> 8) & 3);
	b[3] = (byte)line;
	for(int i = 0; i < samples.length; i++)
	{
	    int p = 4 + 5 * (i / 4);
	    b[p + i % 4] = (byte)samples[i];
	    b[p + 4] |= (byte)(((samples[i] >> 8) & 3) << (6 - 2 * (i % 4)));
	}
	return b;
    }

    // ---------------------------------------------------------------- RALM

    /** One mtralm record: left and right levels sweeping -40..0 dBFS, correlation, overload flags. */
    private byte[] ralmRecord(int n)
    {
	double t = n * 0.04;
	double left = -20 + 20 * Math.sin(t * 1.3), right = -20 + 20 * Math.sin(t * 0.7 + 1);
	int flags = (left > -0.2 ? AlmCalculator.FLAG_OVERLOAD_LEFT : 0) | (right > -0.2 ? AlmCalculator.FLAG_OVERLOAD_RIGHT : 0);
	byte[] r = new byte[AlmCalculator.HEADER_SIZE + AlmCalculator.ENTRY_SIZE];
	r[0] = (byte)(AlmCalculator.VERSION << 6 | 1);
	AlmCalculator.writeEntry(r, AlmCalculator.HEADER_SIZE, new int[] {AlmCalculator.toLevel(left),
		AlmCalculator.toLevel(right), (int)(512 + 400 * Math.cos(t * 0.3)), flags});
	return r;
    }

    // ---------------------------------------------------------------- line 21

    /**
     * The next 3 byte pairs of the caption cycle: every CAPTION_PAIRS pairs a pop-on CC1 caption of
     * the text on row 14 and "CAPTION n" on row 15, centred, then the gateway's XDS packets.
     */
    private byte[] line21Pairs()
    {
	if(m_Pairs == null || m_PairsPos >= m_Pairs.length)
	{
	    m_Pairs = Gateway.line21(new String[] {m_Caption, "CAPTION " + m_Count / (CAPTION_PAIRS / 3)}, true, CAPTION_PAIRS);
	    m_PairsPos = 0;
	}
	byte[] b = new byte[6];
	System.arraycopy(m_Pairs, m_PairsPos, b, 0, b.length);
	m_PairsPos += b.length;
	return b;
    }

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws Exception
    {
	BasicConfigurator.configure();
	Logger.getRootLogger().setLevel(Level.INFO);

	boolean pal = false;
	String caption = "Hello from line 21";
	Vector kinds = new Vector();
	String name = null;
	for(int i = 0; i < args.length; i++)
	{
	    if(args[i].equals("-pal"))
		pal = true;
	    else if(args[i].equals("-caption") && i + 1 < args.length)
		caption = args[++i];
	    else if(name == null)
		name = args[i];
	    else
		kinds.add(args[i]);
	}
	if(name == null || kinds.isEmpty())
	{
	    System.err.println("Usage: Device NAME KIND... [-pal] [-caption TEXT]   (KIND: jpeg analog digital ralm line21)");
	    System.exit(1);
	}

	MTRegisterTask.doRegister();	// the packetizers, in this JVM

	final Device[] devices = new Device[kinds.size()];
	MTPushBufferStream[] streams = new MTPushBufferStream[devices.length];
	for(int i = 0; i < devices.length; i++)
	{
	    devices[i] = new Device((String)kinds.get(i), pal, caption);
	    streams[i] = devices[i].createStream();
	}

	final MTRtpTransmitter transmitter = MTRtpTransmitter.newInstance(name, streams);
	transmitter.init();
	transmitter.start();
	for(int i = 0; i < devices.length; i++)
	    devices[i].start();
	log.info("Sending " + kinds + " as " + MTRtpHelper.getMoviesPath() + name + ".sdp");

	Runtime.getRuntime().addShutdownHook(new Thread()
	{
	    public void run()
	    {
		for(int i = 0; i < devices.length; i++)
		    devices[i].stop();
		try
		{
		    transmitter.dispose();
		}
		catch(Exception e)
		{
		    log.warn("dispose", e);
		}
	    }
	});
	Thread.currentThread().join();
    }
}
