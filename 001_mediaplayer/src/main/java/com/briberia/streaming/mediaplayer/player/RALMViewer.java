/*
 * Audio viewer whose layout type is "RALM" rather than "StreamingAudio".
 */
package com.briberia.streaming.mediaplayer.player;

public class RALMViewer extends AudioViewer
{

	public RALMViewer(String name, String anchor, int row)
	{
        super("RALM", name, anchor, row);
	}

}
