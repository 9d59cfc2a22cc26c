/*
 * Manual test harness that attaches a VBI push agent to a gateway device and shows its data in a
 * VBIDisplayUI, laid over an animated background, for thirty seconds. It then releases the agent
 * and ends the JVM. Host and device id come from the command line, or from built-in defaults when
 * fewer than two arguments are given.
 */
package com.briberia.streaming.mediaplayer.plaf.icgw.control;

import com.briberia.streaming.mediaplayer.core.control.VBIPushDataSourceRAUL;
import com.briberia.streaming.mediaplayer.plaf.awt.viewerui.vbi.VBIDisplayUI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class AAA_Tester_VBIPushDataSourceRAA 
{
	public void doStuff(String ip, String deviceid) throws Exception 
	{
		// Creates a VBI push agent
		VBIPushDataSourceRAA agent = new VBIPushDataSourceRAA();
		
		// Creates/registers a listener to get notifications
		agent.addUpdateListener(new RGAL());
		
		// Initialize the agent
		agent.initialize(ip, deviceid);
		
		VBIDisplayUI aVBIDisplayUI = new VBIDisplayUI();
		// The processor and painters must exist before the first data arrives.
		aVBIDisplayUI.init(1);
		// The display takes its VBI data from the agent.
		aVBIDisplayUI.setVBIPushDataSource(agent);
		aVBIDisplayUI.setCCSyncRefresh(true);
		
		JFrame mainFrame = new JFrame();
		mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		JPanel jPanel = new JPanel();
		
		jPanel.setLayout( new OverlayLayout(jPanel) );
		
		jPanel.add(new AnimatedArc());
		// In an OverlayLayout the child at index 0 is painted last, so the display sits on top of
		// the arc.
		jPanel.add(aVBIDisplayUI,0);
		
		mainFrame.getContentPane().add(jPanel);
		
		mainFrame.pack();
		mainFrame.setVisible(true);
		

		// Let the display run for 30 seconds
		try {
			Thread.sleep(30*1000); 
			} catch(Exception e) {
		}
		
		// Ensures main frame, if it is visible, will no longer be
		mainFrame.setVisible(false);

		// Release the agent
		agent.dispose();
		
		// Needed because the arc's repaint thread never ends and would keep the JVM running.
		System.exit(0);
	}
	
	private class AnimatedArc extends JComponent
	{
		private static final long serialVersionUID = 8650336675172583322L;
		
		private int diameter = 5;
		
		public AnimatedArc() 
		{
			// Non-daemon thread asking for a repaint every half second; repaint only queues a
			// request, so it may be called off the event thread.
			Thread t = new Thread("AnimatedArc") 
			{
				public void run() 
				{
					while (true) 
					{
						repaint();
						try 
						{
							sleep(500);
						}
						catch (Exception ignore) 
						{
						}
					}
				}
			};
			t.start();
		}
		
		public Dimension getPreferredSize() 
		{
			return new Dimension(640,480);
		}
		
		public void paintComponent(Graphics g) 
		{
			Dimension dim = getSize();
			
			g.setColor(Color.red);

			// Draws concentric circles from the current diameter down in steps of 20, then grows
			// it by 20 for the next paint, wrapping at the width: with width 640 it goes 5, 25,
			// ..., 625, then 645 % 640 = 5.
			for (int d=diameter;d>0;d-=20)
				g.drawArc( (dim.width/2) - (d>>1), (dim.height/2) - (d>>1), d, d, 0, 360);			
			
			diameter = (diameter + 20) % dim.width;		
		}
	}	
	
	class RGAL implements VBIPushDataSourceRAUL
	{
		public void  deviceClosed()
		{
			log.debug("[$RGAL.deviceClosed]");
		}
		
		public void  deviceOpened()
		{
			log.debug("[$RGAL.deviceOpened]");
		}
		
		public void  notifyVBIData(byte[] data)
		{
			log.debug("[$RGAL.notifyVBIData]");
		}
	}

	public static void main(String[] args) 
	{
		BasicConfigurator.configure();
		
		System.setProperty("org.xml.sax.driver", "org.apache.xerces.parsers.SAXParser");  

		AAA_Tester_VBIPushDataSourceRAA appl = new AAA_Tester_VBIPushDataSourceRAA();

		try 
		{
			if (args.length < 2)
			{
				appl.doStuff(IP_APP_SERVER, VCP_ID);
			}
			else
			{
				appl.doStuff(args[0],args[1]);
			}
		} 
		catch (Exception e) 
		{
			System.err.println("Exception: " + e);
		}
	}

	private static final Logger log = Logger.getLogger(AAA_Tester_VBIPushDataSourceRAA.class);
	
	
	// Miranda IC gateway test application
	private static final String IP_APP_SERVER	= "10.10.30.10";
	private static final String VCP_ID 			= "appserver_RH3_DensiteM3_31_Densite_SLOT_2"; 
}
