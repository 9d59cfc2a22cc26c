package com.briberia.streaming.mediaplayer.player;

import com.briberia.streaming.tools.media.MTRegisterTask;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The player's start: a window that plays the layout XML file given as its argument.
 */
public class StreamPlayerFrame
{
    public static void main(String[] args) throws Exception
    {
        if(args.length != 1)
        {
            System.err.println("usage: StreamPlayerFrame layout.xml");
            System.exit(1);
        }
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        MTRegisterTask.doRegister();

        final StreamPlayer player = new StreamPlayer();
        player.setXMLLayout(new String(Files.readAllBytes(new File(args[0]).toPath()), "UTF-8"));

        final JFrame frame = new JFrame(args[0]);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                player.stop();
                System.exit(0);
            }
        });
        frame.getContentPane().add(player);
        frame.setSize(800, 600);
        frame.setVisible(true);

        // start() builds the viewers and opens the streams: off the event thread.
        new Thread(new Runnable()
        {
            public void run()
            {
                player.start();
                // On the event thread: validating from here can deadlock with the viewers' consoles.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        frame.validate();
                    }
                });
            }
        }, "StreamPlayer start").start();
    }
}
