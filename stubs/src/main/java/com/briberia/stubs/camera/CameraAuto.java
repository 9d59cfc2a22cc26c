package com.briberia.stubs.camera;

import java.awt.Dimension;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.PackageManager;
import javax.media.PlugInManager;
import javax.media.format.YUVFormat;

/**
 * Stands in for a video camera and its device registry: registers one V4L camera, "v4l:Camera:0"
 * at v4l://0, offering YUV 4:2:0 in three sizes, with JMF's CaptureDeviceManager, the way JMF's
 * own *Auto device probes do; adds the protocol prefix of its DataSource; and registers a YUV to
 * RGB converter, which JMF's platform packs carry and its cross-platform jar lacks. The
 * registration lasts for this JVM.
 * <p>
 * main(mainClass, args...) registers, then runs mainClass.main(args).
 */
public class CameraAuto
{
	public static final String		NAME	= "v4l:Camera:0";
	public static final Dimension[]	SIZES	= { new Dimension(640, 480), new Dimension(320, 240), new Dimension(160, 120) };

	public static Format[] formats()
	{
		Format[] formats = new Format[SIZES.length];
		for (int i = 0; i < SIZES.length; i++)
			formats[i] = yuv(SIZES[i], 30f);
		return formats;
	}

	public static YUVFormat yuv(Dimension size, float fps)
	{
		int area = size.width * size.height;
		return new YUVFormat(size, area * 3 / 2, Format.byteArray, fps, YUVFormat.YUV_420, size.width, size.width / 2, 0, area, area + area / 4);
	}

	public static synchronized void register()
	{
		Vector prefixes = PackageManager.getProtocolPrefixList();
		if (!prefixes.contains("com.briberia.stubs.camera"))
		{
			prefixes.addElement("com.briberia.stubs.camera");
			PackageManager.setProtocolPrefixList(prefixes);
		}
		if (CaptureDeviceManager.getDevice(NAME) == null)
			CaptureDeviceManager.addDevice(new CaptureDeviceInfo(NAME, new MediaLocator("v4l://0"), formats()));
		YUVToRGB codec = new YUVToRGB();
		PlugInManager.addPlugIn(YUVToRGB.class.getName(), codec.getSupportedInputFormats(), codec.getSupportedOutputFormats(null), PlugInManager.CODEC);
	}

	public static void main(String[] args) throws Exception
	{
		register();
		String[] rest = new String[args.length - 1];
		System.arraycopy(args, 1, rest, 0, rest.length);
		Method main = Class.forName(args[0]).getMethod("main", new Class[] { String[].class });
		main.invoke(null, new Object[] { rest });
	}
}
