/*
 * Decodes an ADTS AAC header at an offset into public fields: sample rate by table lookup, frame
 * length and channel count from packed bits, and a fixed 1024 samples per frame. analyze clears
 * isValid first and sets it only when the sync word matches, the rate index exists, and length and
 * channels are non-zero.
 */
package com.briberia.streaming.tools.media.codec.audio.aac;

public class FrameParser 
{

	private final int []
	                    AACSampleRateTable = {
	                    		96000,	//0 				
	                    		88200, 	//1
	                    		64000, 	//2
	                    		48000, 	//3
	                    		44100, 	//4
	                    		32000, 	//5
	                    		24000, 	//6
	                    		22050, 	//7
	                    		16000, 	//8
	                    		12000, 	//9
	                    		11025, 	//10
	                    		8000,  	//11
	                    };

	//AAC raw frame info
	public boolean isValid = false;
	public int frameSize = 0;
	public int samplesPerFrame = 0;

	//Audio info
	public int sampleRate = 0;
	public int channels = 0;

	public void analyze(byte[] inData,int inOffset,int inSize)
	{
		isValid = false;
		byte inDataSync0 = (byte)(inData[inOffset] & 0xff);
		byte inDataSync1 = (byte)(inData[inOffset + 1] & 0xf0);
		// Needs at least six bytes from inOffset; inSize is not consulted.
		if ((inDataSync0 != (byte)0xff) || (inDataSync1 != (byte)0xf0))
		{
			// No sync code found, stop here
			return;
		}

		//Branch here as our frame parser expects a good header
		{//normal ADTS headerAU[] frame parser

			int rateIndex =  (inData[inOffset + 2] & 0x3c) >> 2;
			if (rateIndex < AACSampleRateTable.length)
			{
				sampleRate = AACSampleRateTable[rateIndex];
				// Example: byte 3 low bits 0, byte 4 0x20 and byte 5 0x40 give 256 + 2 = 258.
				frameSize = (inData[inOffset + 5] & 0xf0) >> 5;//3 bits
				frameSize += (inData[inOffset + 4] & 0xff) << 3;//8 bits
				frameSize += (inData[inOffset + 3] & 0x03) << 11;//2 bits

				// Channel configuration (3 bits)
				channels =  (inData[inOffset + 3] & 0xc0) >> 6;
				channels += (inData[inOffset + 2] & 0x01) << 2;
				samplesPerFrame = 1024;
				if (frameSize > 0 && channels > 0)
				{
					isValid = true;
				}
			}

		}  
	}

	public void reset()
	{
		isValid = false;
		frameSize = 0;
		samplesPerFrame = 0;
		sampleRate = 0;
	}





}
