/*
 * Splits MPEG-2 transport stream buffers into AAC audio frames and H.264 video frames, and hands
 * each frame to one of two MTQueues inside a javax.media Buffer stamped with the low 30 bits of
 * its 90 kHz PTS. IrdTSParserDemux is called once per buffer and keeps all parsing state in
 * fields, so frames and ADTS headers split across TS packets and across calls are put back
 * together. Any inconsistency calls ResyncDemuxing, which makes video wait for an I-picture access
 * unit delimiter and audio wait for the next PES start. init resets that state and closes dump
 * files. dumpTS and dumpVideo optionally record the raw stream and the assembled video to limited
 * files, and old TS dumps are pruned through FileFilterTS.
 */
package com.briberia.streaming.tools.media;

import com.briberia.icontrol.tools.MTQueue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;

import javax.media.Buffer;

import org.apache.log4j.Logger;

//##################################################################################################
//##################################################################################################
public class IrdTSDemux 
{
	private static final Logger m_rsLog = Logger.getLogger( IrdTSDemux.class );
		
	/**
	 * PIDs of the video and audio elementary streams; a packet whose 13-bit PID matches neither
	 * has its payload skipped.
	 */
	private static final byte	m_ucVideoTsId				= 0x44;
	private static final byte	m_ucAudioTsId				= 0x45;
	
	private static final byte	m_ucAudioPesStreamId		= (byte )0xC0;
	private static final byte	m_ucVideoPesStreamId		= (byte )0xE0;
	
	//-----------------------------------------------------
	//			Configuration 
	//-----------------------------------------------------
	private boolean 	m_ucStoreTs 				= false;	// dump entire TS stream file
	private boolean	 	m_ucStoreVideo 				= false;	// dump video stream file
	/**
	 * Byte limit for a TS dump: once the written bytes exceed 1048576 the file is closed, and
	 * dumping stays off until dumpTS is called again.
	 */
	private static final int	 MAX_FILE_SIZE		= 1048576;
	/**
	 * At most this many .ts dumps of one fileID are kept; updateDumpFileDirectory deletes the
	 * oldest one before a new one is opened.
	 */
	private static final int	 MAX_DUMP_FILES		= 20;

	/**
	 * Write position and byte count of the H.264 frame being assembled in ucH264FrameBuffer; the
	 * frame is emitted and both are cleared when the next video PES starts.
	 */
	private short		m_usH264Offset;
	private int			m_ulH264FrameLength;
	/**
	 * Dump sizes: the TS count is in bytes, while the video count is in frames and closes the .264
	 * file at 3600.
	 */
	private int			m_ulTotMpeg2OutTSFileLength;
	private int			m_ulTotMpeg2OutVideoFileLength;
	//
	private short		m_usAudioPESPacketLength;
	/**
	 * Video PES length field; only zero, the unbounded length, is accepted. The audio counterpart
	 * above holds the payload bytes still owed by the current audio PES and bounds each frame
	 * copy.
	 */
	private short		m_usVideoPESPacketLength;
	/**
	 * Length of the ADTS frame in progress, header included; zero means the next payload bytes
	 * must start a new ADTS header.
	 */
	private short		m_usAudioFrameLength;
	//
	private byte		m_ucSearchVideoIDR;
	/**
	 * Flags set by ResyncDemuxing: video drops packets until an I-picture start, then audio drops
	 * packets until a PES with a start indicator. The Init counter flags turn on continuity
	 * checking only after a valid start.
	 */
	private byte		m_ucSearchAudioFirstPES;
	private byte		m_ucInitAudioCounter;
	private byte		m_ucInitVideoCounter;
	//
	private byte		m_ucAudioHeaderSplit;
	/**
	 * Audio and video PTS in 90 kHz ticks, low 30 bits only, and -1 right after a resync; dividing
	 * by 90 gives the milliseconds shown in debug logs.
	 */
	private int			m_ulAudioPTS;
	private int			m_ulVideoPTS;
	/**
	 * Ticks added per frame: later audio frames in one PES get extrapolated stamps, and video PES
	 * headers that carry PTS and DTS keep the stamp extrapolated by the learned frame interval.
	 */
	private int			m_ulAudioDeltaTime;
	private int			m_ulVideoDeltaTime;
	/**
	 * Count of video PES starts, and that count as it stood at the last PTS-only header; a
	 * difference of exactly one means two consecutive PTS-only headers, which fixes the video
	 * frame interval.
	 */
	private int			m_ulFrameCount;
	private int			m_ulBFrameCount;
	/**
	 * Previous stamps, used for the deltas in debug logs and, for video, to derive
	 * m_ulVideoDeltaTime.
	 */
	private int			m_ulOldVidPTS;
	private int			m_ulOldAudPTS;
	
	/**
	 * Bytes of the current buffer not yet taken as whole 188-byte packets; a trailing partial
	 * packet is ignored.
	 */
	private int			ulBufReadSize;
	//
					
	private byte		ucStartIndicator;
	/**
	 * Adaptation field control bits; the values 2 and 3 mean an adaptation field comes before the
	 * payload.
	 */
	private byte		ucAdaptationField;
	
	/**
	 * Continuity counter of the current packet and the last accepted value per stream; the next
	 * packet must carry (last + 1) & 0xF, so 15 is followed by 0.
	 */
	private byte		ucContCounter;
	private byte		ucAudioCounter;
	private byte		ucVideoCounter;
	//
	private short		usAdaptFieldLength;
	private byte		ucPts_Dts_Flags;
	/**
	 * Holds the first bytes (fewer than 6) of an ADTS header cut off at a packet end, until the
	 * next audio packet arrives.
	 */
	private byte[]		ucTempStorage				= new byte[8];
	//
	private byte		ucProfile;
	private byte		ucSamplingFrequency;
	private short		usPid;
	
	//
	private short		usTransportLength;
	/**
	 * Full PES header size: the 9 fixed bytes plus the header data length byte, so a length byte
	 * of 5 gives 14.
	 */
	private short		usPESHeaderLength;
	//
	private short		usTsOffset;
	/**
	 * Index of PES header byte 10, where PTS bits 29..22 start; byte 9, which holds the top three
	 * bits, is not read.
	 */
	private short		usPTSOffset;
	/**
	 * Write position in ucAACFrameBuffer, followed by the bytes still missing from the current
	 * ADTS frame.
	 */
	private	short		usAACOffset;
		
	private short		usAACLengthToRead;
	/**
	 * Number of header bytes parked in ucTempStorage.
	 */
	private short		usMergeLength;
	//
	private int			ulPacketCount;	
	/**
	 * Running total of received bytes without the 32-byte prefix of each buffer; only init resets
	 * it.
	 */
	private int			ulTotalSize;
	//
		
	private byte[]		ucAACFrameBuffer			= new byte[2048];
	/**
	 * Frame assembly buffers; an accepted ADTS frame is at most 1023 bytes, and video payload that
	 * would run past 32768 bytes makes safeCopy fail and resync.
	 */
	private byte[]		ucH264FrameBuffer			= new byte[32768];
	
	
	/**
	 * Destinations for finished frames. After cleanUp nulls them, audio frames are parsed but not
	 * sent and do not advance the audio PTS, and video frames are not sent.
	 */
	private MTQueue audioOutputQueue;
	private MTQueue videoOutputQueue;
	
	/**
	 * Open dump streams, or null; they are written only while m_ucStoreTs or m_ucStoreVideo is
	 * true.
	 */
	private FileOutputStream m_poMpeg2OutTSFile = null;
	private FileOutputStream m_poMpeg2OutVideoFile = null;

	// --------------------------------------------
	// PUBLIC METHODS 
	// --------------------------------------------
	public IrdTSDemux ( MTQueue in_videoOutputQueue, MTQueue in_audioOutputQueue )
	{
		videoOutputQueue = in_videoOutputQueue;
		audioOutputQueue = in_audioOutputQueue;
		init();
	}
	
	
	/**
	 * Returns to the start state: counters are cleared, the audio step goes back to its default,
	 * open dump files are closed with both dump flags off, and then ResyncDemuxing resets the
	 * parse flags and PTS values. m_ulVideoDeltaTime is zeroed, so the video interval is learned
	 * again.
	 */
	public void init( )
	{
		ucAudioCounter				= 0;
		ucVideoCounter				= 0;
		
		ulPacketCount				= 0;
		ulTotalSize					= 0;
		ulBufReadSize				= 0;
		usMergeLength				= 0;
		usAACLengthToRead			= 0;
		usAACOffset					= 0;

		m_ulTotMpeg2OutTSFileLength	= 0;
		m_ulTotMpeg2OutVideoFileLength	= 0;
		// 1024 samples at 48 kHz last 21.33 ms, which is 1024 * 90000 / 48000 = 1920 ticks of the
		// 90 kHz clock.
		m_ulAudioDeltaTime			= 1920;			// default is 1 frame @ 48KHz
		m_ulVideoDeltaTime			= 0;
		
		try 
		{
			// The flag is cleared only when close does not throw; an IOException leaves
			// m_ucStoreTs as it was.
			if (m_poMpeg2OutTSFile != null)
				m_poMpeg2OutTSFile.close();
			m_ucStoreTs = false;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}

		try 
		{
			if (m_poMpeg2OutVideoFile != null)
				m_poMpeg2OutVideoFile.close();
			m_ucStoreVideo = false;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
				
		ResyncDemuxing();	
	}
	
	
	/**
	 * Detaches both queues; parsing goes on, with the effects described at the queue fields.
	 */
	public void cleanUp()
	{
		videoOutputQueue = null;		
		audioOutputQueue = null;		
	}

	/**
	 * Starts a raw TS dump unless one is running: it closes any earlier stream, prunes old dumps
	 * in path, then opens path + fileID + a local time stamp + .ts. path is joined without a
	 * separator, so it must end with one for the file to land in the pruned directory.
	 */
	public void dumpTS( String path, String fileID )
	{
		if (!m_ucStoreTs)
		{
			try 
			{
				if (m_poMpeg2OutTSFile != null)
					m_poMpeg2OutTSFile.close();

				updateDumpFileDirectory( path, fileID);
				
				Calendar  rightNow = Calendar.getInstance();
				// Calendar.MONTH is zero-based, hence +1; HOUR is the 12-hour field, so 1 a.m. and
				// 1 p.m. give the same hour digits.
				int month = (rightNow.get(Calendar.MONTH)+1);
				
				String dumpFileName = path +fileID + "_"+rightNow.get(Calendar.YEAR)+"_"
				  									+month+"_"
				  									+rightNow.get(Calendar.DAY_OF_MONTH)+"_"
				  									+rightNow.get(Calendar.HOUR)+"h"
				  									+rightNow.get(Calendar.MINUTE)+"m"
				  									+rightNow.get(Calendar.SECOND)+"s";
				
				m_rsLog.info( "TS DUMP FILE: "+dumpFileName+".ts" );
				
				// If opening fails, m_ucStoreTs stays false, so a later call tries again.
				m_poMpeg2OutTSFile = new FileOutputStream( dumpFileName+".ts"  );
				
				m_ucStoreTs = true;
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}			
		}		
	}

	
	/**
	 * Works like dumpTS for the assembled H.264 stream, but fileName is used as given with a .264
	 * suffix and no old files are pruned; the file is closed after 3600 frames.
	 */
	public void dumpVideo( String fileName )
	{
		if (!m_ucStoreVideo)
		{
			try 
			{
				if (m_poMpeg2OutVideoFile != null)
					m_poMpeg2OutVideoFile.close();
				
				Calendar  rightNow = Calendar.getInstance();
				int month = (rightNow.get(Calendar.MONTH)+1);
				
				String dumpFileName = fileName+ "_"+rightNow.get(Calendar.YEAR)+"_"
													+month+"_"
													+rightNow.get(Calendar.DAY_OF_MONTH)+"_"
													+rightNow.get(Calendar.HOUR)+"h"
													+rightNow.get(Calendar.MINUTE)+"m"
													+rightNow.get(Calendar.SECOND)+"s";
				                                                             
				m_poMpeg2OutVideoFile = new FileOutputStream( dumpFileName+".264"  );				
				m_ucStoreVideo = true;
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}			
		}		
	}
	

	
	// --------------------------------------------
	// PRIVATE METHODS 
	// --------------------------------------------
	
	private void updateDumpFileDirectory( String path, String fileID )
	{				
		// listFiles returns null when path is not a readable directory, and pruning is then
		// skipped.
		File newFile = new File( path );  
		FileFilterTS fileFilter = new FileFilterTS( fileID );  
		  	
		File[] filesPresent = newFile.listFiles( fileFilter );
        
        // keep at most MAX_DUMP_FILES dump files by deleting the oldest one
        if (filesPresent != null && filesPresent.length >= MAX_DUMP_FILES)
        {
   		  // One file, the one with the smallest lastModified, is removed per call; with 20 files
   		  // present, deleting one and then opening the new dump keeps the count at 20.
   		  int oldestIndex = 0;
   		  long oldestTime = filesPresent[0].lastModified();
   		  for ( int i=1; i<filesPresent.length; i++)
   		  {
   			  if (filesPresent[i].lastModified() < oldestTime)
   			  {
   				oldestTime = filesPresent[i].lastModified();
   				oldestIndex = i;
   			  }
   		  }
   		  
   		  String fileToDelete = filesPresent[oldestIndex].toString();
   		  if (filesPresent[oldestIndex].delete() == true)
   		     m_rsLog.warn( "DELETING OLD TS FILE: "+ fileToDelete );
   		  else 
        	 m_rsLog.error( "ERROR! FAILED TO DELETE OLD TS FILE: "+ fileToDelete );   		    		  
   		 
        }
	}

	// **************************************************************************
	class FileFilterTS implements FilenameFilter
	{
		/**
		 * Prefix that a dump name must start with; accept also requires the .ts suffix that dumpTS
		 * uses.
		 */
		String fileID;
		FileFilterTS (String in_fileID)
		{
			fileID = in_fileID;
		}
		
	    public  boolean accept(File dir, String name) 
		{
		   if (name.endsWith(".ts") && name.startsWith( fileID ))
		   {
		      return true;
		   }
		   else  // not a .ts dump file of this fileID
		   {
		      return false;
		   }
	    }
	}
	
	// ====================================================================================================
	// Read TS
	// In TS multiplex, the multiplexed unit is a TS packet. There are two types of TS packets: (188 bytes)
	// PES Packet - Packetized elementary stream
	// PSI packet - Program Stream Information
	//
	// Demultiplexes the H.264 video and AAC audio PES streams of a TS buffer
	//	
	public void IrdTSParserDemux( byte[] ucBuffer )
	{		
		// Each buffer carries 32 leading bytes before its first TS packet, and they are neither
		// parsed nor dumped. usTsOffset must sit on a packet boundary at the end of each loop
		// pass, which is why every exit path adds the unread usTransportLength.
		usTsOffset = 32 ;	// Prime to start of packet
		ulBufReadSize = ucBuffer.length - usTsOffset;
		
		ulTotalSize += ulBufReadSize;
		
		// The dump gets every byte after the prefix, trailing partial packet included, before any
		// parsing, so it also records input the parser later rejects.
		if (m_ucStoreTs == true)
		{
			try 				
			{
				// write to file
				m_poMpeg2OutTSFile.write( ucBuffer, usTsOffset, ulBufReadSize );                
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			m_ulTotMpeg2OutTSFileLength += (ulBufReadSize);
			// The limit is tested after writing, so the file ends a little over 1 MiB.
			if (m_ulTotMpeg2OutTSFileLength > MAX_FILE_SIZE)  // 1MB
			{
				try 
				{
					m_poMpeg2OutTSFile.close();// stop dumping
					m_ucStoreTs = false;
               } 
               catch (FileNotFoundException e) 
				{
               		e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}

               m_ulTotMpeg2OutTSFileLength = 0;
	       	}
		}


		// For example, a buffer of 32 + 7 * 188 = 1348 bytes gives 7 passes; a remainder under 188
		// bytes is dropped and not carried into the next call.
		while (ulBufReadSize >= 188 )	// one TS packet per iteration
		{
		      ulBufReadSize -=  188;

		      usTransportLength = 188;		      
		      
		      // A missing 0x47 sync byte abandons the rest of the buffer, because packet
		      // boundaries can no longer be relied on.
		      if( ucBuffer[usTsOffset] != 0x47 )	// TS header
		      {
		    	  m_rsLog.debug( "ucBuffer[usTsOffset] != 0x47\n" );
		    	  ResyncDemuxing();
		    	  // resync
		    	  usTsOffset +=  usTransportLength;
		    	  usTransportLength = 0;
		    	  return;
		      }
		      ulPacketCount += 1;
		      		   
		      // get header start indicator      
		      ucStartIndicator = (byte) ((ucBuffer[usTsOffset+1] >> 6) & 1);
		      
		      // get the PID
		      usPid = (short) (((ucBuffer[usTsOffset+1] & 0x1F) << 8) | (ucBuffer[usTsOffset+2] & 0xFF));
		      
		      // get the Adaptation field control, read 2 bits
		      ucAdaptationField = (byte)((ucBuffer[usTsOffset+3] >> 4) & 3) ;
		      
		      // Get the continuity counter
		      ucContCounter = (byte)(ucBuffer[usTsOffset+3] & 15);
		 	      
		      // From here usTransportLength counts the payload bytes left in this packet: 184
		      // after the header.
		      usTransportLength -= 4;	// read 4 bytes
		      usTsOffset += 4;
		      
		      // If the adaptation field has info, read the length of this field
		      if( ucAdaptationField > 1 ) // adaptation field length
		      {
		    	 // The length byte does not count itself, hence +1. For example, a value of 7
		    	 // moves the offset 8 bytes and leaves 176 payload bytes.
		    	 usAdaptFieldLength = (short)((0xFF & ucBuffer[usTsOffset]) + 1);	// Adaption field length can be zero
		    	 if( usAdaptFieldLength > usTransportLength )
		    	 {
		    		 m_rsLog.error( "Adaptation field length exceeds TS packet\n" );
		    		 ResyncDemuxing();
		    		 usTsOffset += usTransportLength;
		    		 usTransportLength = 0;
		    		 continue;
		    	 }
		         // Jump to PES header
		    	 usTsOffset += usAdaptFieldLength;
		    	 // Read counter
		    	 usTransportLength -= usAdaptFieldLength;
		      }
		      
		      
		      if( usPid == m_ucAudioTsId )
		      {
		    	 if( m_ucSearchVideoIDR == 1 )
		         {
		            // Search for Video IDR frame before transcoding
		    		 usTsOffset += usTransportLength;
		    		 continue;
		         }
		         else  if( m_ucSearchAudioFirstPES == 1 )
		         {
		            if( ucStartIndicator != 1 )
		            {
		               // Search for next start indicator for audio after resysc
		            	usTsOffset += usTransportLength;
		            	continue;
		            }
		         } 
	
				// Continuity is checked only after a PES start has set m_ucInitAudioCounter. A gap
				// resyncs and stops parsing this buffer.
				if ( m_ucInitAudioCounter == 1 && ( (ucAudioCounter + 1) & 0xF ) != ucContCounter )
		        {
		        	m_rsLog.debug( "Audio - ( m_ucInitAudioCounter == 1 ) && (((ucAudioCounter+1) & 0xf) != ucContCounter)\n" );
		        	ResyncDemuxing();
		    		usTsOffset += usTransportLength;
		    		usTransportLength = 0;
              		break; // quit while loop
		        }
				ucAudioCounter = ucContCounter;
	
				if( ucStartIndicator == 1 )// start of a new audio PES packet
				{
		            // A new PES while frame or PES payload is still owed resyncs; because the
		            // payload length is then zeroed, the next check ends the call.
		            if( m_usAudioPESPacketLength != 0 || m_usAudioFrameLength != 0) 
		            {
		            	// Check variable has been reset
		            	m_rsLog.debug( "Audio - m_usAudioPESPacketLength != 0 || m_usAudioFrameLength != 0\n" );
		            	ResyncDemuxing();
		    			usTsOffset += usTransportLength;
		    			usTransportLength = 0;
		            }
		            // 14 bytes cover the 9-byte header and the PTS bytes read below.
		            if( usTransportLength < 14 )
		            {
		            	m_rsLog.error( "Audio - PES Header exceeds TS packet\n" );
		               ResyncDemuxing();
		    		   usTsOffset += usTransportLength;
		    		   usTransportLength = 0;
		    		   return; // No reason to continue with further processing
		            }
		            // Expects the start code 00 00 01 followed by stream id 0xC0.
		            if( ucBuffer[usTsOffset] != 0x00 || ucBuffer[usTsOffset+1] != 0x00 || ucBuffer[usTsOffset+2] != 0x01 || ucBuffer[usTsOffset+3] != (byte)0xC0 )
		            {	// PES stream
		              	m_rsLog.error( "Audio - No PES Header\n" );
		               ResyncDemuxing();
		    		   usTsOffset += usTransportLength;
		    		   usTransportLength = 0;
		    		   return; // No reason to continue with further processing
					}

		            m_ucSearchAudioFirstPES = 0;

		            m_ucInitAudioCounter = 1;
		            // Get packet length
		            m_usAudioPESPacketLength = (short)(((0xFF &ucBuffer[usTsOffset+4]) << 8) | (0xFF & ucBuffer[usTsOffset+5]));
		            // Zero is refused for audio, because this count bounds every frame copy.
		            if (m_usAudioPESPacketLength == 0)
		            {
		            	m_rsLog.error( "Audio - m_usAudioPESPacketLength == 0\n" );
		               ResyncDemuxing();
		    		   usTsOffset += usTransportLength;
		    		   usTransportLength = 0;
		    		   return; // No reason to continue with further processing
		            }
		            // Top two bits of flags byte 7: 2 means PTS only and 3 means PTS and DTS;
		            // audio accepts only 2.
		            ucPts_Dts_Flags = (byte)((ucBuffer[usTsOffset+7] >> 6) & 0x3);
		            // Get PES header length
		            usPESHeaderLength = (short)((0xFF & ucBuffer[usTsOffset+8]) + 9);
		            if( usPESHeaderLength > usTransportLength )
		            {
		            	m_rsLog.error( "Audio - PES Header length exceeds TS packet\n" );
		               ResyncDemuxing();
		    		   usTsOffset += usTransportLength;
		    		   usTransportLength = 0;
		    		   return; // No reason to continue with further processing
		            }

		            // The length field counts bytes after itself, so removing the 3 flag bytes and
		            // the header data leaves only payload. For example, length 1000 with a 14-byte
		            // header leaves 1000 - 8 = 992.
		            m_usAudioPESPacketLength -= (usPESHeaderLength - 6);// header length - no header bytes.

		            usTransportLength -= usPESHeaderLength;
		            // Get PTS position
		            usPTSOffset = (short)(usTsOffset+ 10);
		     
		            // The offset moves past the header before the flag check, so the resync below
		            // skips only the remaining payload.
		            usTsOffset += usPESHeaderLength;
		            if( ucPts_Dts_Flags != 0x02 ) // no PTS
		            {
		               // Just look at PES header with PTS flags set
		            	m_rsLog.error( "Audio - Pts_Dts_Flags != 0x02\n" );
		               ResyncDemuxing();
		    		   usTsOffset += usTransportLength;
		    		   usTransportLength = 0;
			           return; // No reason to continue with further processing
		            }
					// extract PTS (low 30 bits)
		            m_ulAudioPTS = (( ucBuffer[usPTSOffset+0] << 22) & 0x3FC00000);
		            m_ulAudioPTS += (( ucBuffer[usPTSOffset+1] << 14) & 0x003F8000);
		            m_ulAudioPTS += (( ucBuffer [usPTSOffset+2] << 7) & 0x00007F80);
		            m_ulAudioPTS += (( ucBuffer [usPTSOffset+3] >> 1) & 0x0000007F);
	            }
	
		        // Consumes the payload as a run of ADTS frames; a frame may continue from the
		        // previous packet or run into the next one.
		        while( usTransportLength != 0 )
		        {
		           if( m_usAudioFrameLength == 0 )
		           {
		              // Rebuilds a split header by copying the parked bytes into the input array
		              // just before the payload, over bytes already read, so the header is
		              // contiguous; the caller's buffer is modified.
		              if( m_ucAudioHeaderSplit == 1 )
		              {
		                 // Header was split between packets
		                 m_ucAudioHeaderSplit = 0;
		                 usTransportLength += usMergeLength;
		                 usTsOffset -= usMergeLength;
		                 if( !safeCopy( ucTempStorage, (short)0, ucBuffer, usTsOffset, usMergeLength ) )
				    	 {
		                	 break;
				    	 }
		              }
		              else if(usTransportLength < 6 )
		              {
		              	// Fewer than 6 bytes cannot be parsed, because the frame length field
		              	// reaches into header byte 5; they are parked and this packet is finished.
		              	usMergeLength = usTransportLength;
		              	m_ucAudioHeaderSplit = 1;
		              	if( !safeCopy( ucBuffer, usTsOffset, ucTempStorage, (short)0, usMergeLength ) )
				    	{
		              		break;
				    	}
		              	usTsOffset += usTransportLength;
		              	usTransportLength = 0;

		              	break;
		              }
		              // A missing 0xFFF syncword clears only the audio state and waits for the
		              // next audio PES start; video is unaffected.
		              if( (ucBuffer[usTsOffset] & 0xFF) != 0xFF || (ucBuffer[usTsOffset+1] & 0xF0) != 0xF0 )
		              {
		              	m_rsLog.debug( "Audio - AAC Header != 0xFFF0\n");
		                 m_usAudioFrameLength = 0;
		                 m_ucAudioHeaderSplit = 0;
		                 m_usAudioPESPacketLength= 0;
		                 m_ucSearchAudioFirstPES = 1;
		           		usTsOffset += usTransportLength;
		           		usTransportLength = 0;
                 		break; // quit while loop
		              }
		              // Reads the 2-bit profile, the 4-bit sampling index and the 13-bit frame
		              // length; the frame length includes the header, so the copy starts at the
		              // header and each queued frame keeps it.
		              ucProfile = (byte)(ucBuffer[usTsOffset+2] >> 6 & 3); 
		              ucSamplingFrequency = (byte)(ucBuffer[usTsOffset+2]>>2 & 15 );
		              m_usAudioFrameLength = (short)(((ucBuffer[usTsOffset+3] & 3) << 11) |
		            		  						((ucBuffer[usTsOffset+4] & 0xFF) << 3)|
		            		  						(( ucBuffer[usTsOffset+5]>>5) & 7 ));
		              usAACOffset = 0;
		              usAACLengthToRead = m_usAudioFrameLength;
		              // Only profile 1 (AAC LC) and sampling index 3 (48 kHz) pass, which matches
		              // the 1920-tick step; lengths must be 1..1023, which fits ucAACFrameBuffer.
		              if( ucSamplingFrequency != 3 || ucProfile != 1 || m_usAudioFrameLength > 1023 || m_usAudioFrameLength == 0 )
		              {
		            	  m_rsLog.error( " Audio AAC Header Wrong\n" );
		                  ResyncDemuxing();
		           		  usTsOffset += usTransportLength;
		           		  usTransportLength = 0;
               		 	  break; // quit while loop
		              }
		           }
		           // The rest of the frame fits in this packet: copy it, emit the frame and loop
		           // for the next header.
		           if( usAACLengthToRead <= usTransportLength )
		           {
		               // A frame longer than what the PES still holds means the two lengths
		               // disagree, so the demuxer resyncs.
		               if( m_usAudioPESPacketLength < usAACLengthToRead )
		               {
		            	  m_rsLog.error( "Audio - m_usAudioPESPacketLength < usAACLengthToRead\n" );
		                  ResyncDemuxing();
		           		  usTsOffset += usTransportLength;
		           		  usTransportLength = 0;
                		  break; // quit while loop
		               }
		               // Finish current AAC frame
		               if( !safeCopy( ucBuffer, usTsOffset, ucAACFrameBuffer, usAACOffset, usAACLengthToRead ) )
				    	{
		               	  break;
				    	}

		               usTsOffset += usAACLengthToRead;
		               usTransportLength -= usAACLengthToRead;
		               m_usAudioPESPacketLength -= usAACLengthToRead;

		            // Only the first frame of a PES carries the header PTS; later frames are
		            // stamped by adding m_ulAudioDeltaTime, for example 1000, 2920, 4840.
		            if( audioOutputQueue != null )
		            {
		            	Buffer audioBuffer = new Buffer();
		            	byte audFrame[] = new byte[m_usAudioFrameLength];
		            	if( !safeCopy( ucAACFrameBuffer, (short)0, audFrame, (short)0, m_usAudioFrameLength ) )
				    	{
		            		break;
				    	}
		                audioBuffer.setData(audFrame);
		                audioBuffer.setTimeStamp( m_ulAudioPTS );
		                audioOutputQueue.send(audioBuffer);

		                if( m_rsLog.isDebugEnabled() )
		                    m_rsLog.debug(" Sent audio PTS = "+m_ulAudioPTS/90+"ms, deltaPTS = "+((m_ulAudioPTS - m_ulOldAudPTS)/90)+" ms" );
		                
		                m_ulOldAudPTS = m_ulAudioPTS;
		                // increment audio PTS without new PTS in frequent PES packet filed of AAC stream
		                m_ulAudioPTS += m_ulAudioDeltaTime;
		            }

		            // A zero frame length makes the next pass look for an ADTS header.
		            usAACOffset = 0;
		            m_usAudioFrameLength = 0;
		            usAACLengthToRead = 0;
		            continue;
		         }
		         else 
				 {
		            // The frame continues in the next packet: the whole remaining payload is
		            // appended and usAACLengthToRead shrinks by that amount.
		            if( m_usAudioPESPacketLength < usTransportLength )
		            {
		            	m_rsLog.error( "Audio - m_usAudioPESPacketLength < usTransportLength\n" );
		                    ResyncDemuxing();
		           		  usTsOffset += usTransportLength;
		           		  usTransportLength = 0;
                		  break; // quit while loop
		            }
					// simply copy the entire packet data
		            if( !safeCopy( ucBuffer, usTsOffset, ucAACFrameBuffer, usAACOffset, usTransportLength ) )
			    	{
		                break; // quit while loop
			    	}
					usAACOffset += usTransportLength;
					usTsOffset += usTransportLength;
					usAACLengthToRead -= usTransportLength;
					m_usAudioPESPacketLength -= usTransportLength;
					usTransportLength = 0;
					continue;
		         }				
		      }
		      }
		      else if( usPid == m_ucVideoTsId )
		      {
		         if( m_ucSearchVideoIDR == 1 && ucStartIndicator != 1 )
		         {
		            // Search for video IDR frame after resync
		        	 usTsOffset += usTransportLength;
		        	continue;
		         }
		         
		 		if(m_ucInitVideoCounter == 1 && (((ucVideoCounter+1) & 0xF) != ucContCounter) )
		        {
					m_rsLog.error( "Video - ( m_ucInitVideoCounter == 1 ) && (((ucVideoCounter+1) & 0xf) != ucContCounter)\n" );
		        	ResyncDemuxing();
					// resync
					usTsOffset += usTransportLength;
					usTransportLength = 0;
					// jump out of while
					break; 
		        }	         

		         ucVideoCounter = ucContCounter;
		         
		         if( ucStartIndicator == 1 )
		         {	
		    	        // A PES start completes the previous access unit. Its bytes are copied out
		    	        // and queued with the PTS of that earlier PES, because the new header is
		    	        // parsed only afterwards.
		    	        if( m_ulH264FrameLength != 0 )	
		    	        {
		    	            Buffer videoBuffer = new Buffer();
		    	            byte[] vidFrame = new byte[m_ulH264FrameLength];
		    	        
		    	            // A failed copy has already resynced, so the call just returns.
		    	            if( !safeCopy( ucH264FrameBuffer, (short)0, vidFrame,  (short)0,  (short)(m_ulH264FrameLength)  ) )
			    	                return;
		    	      
		    	            videoBuffer.setData(vidFrame);
		    	            videoBuffer.setTimeStamp( m_ulVideoPTS );
		    	            if( videoOutputQueue != null )
		    	                videoOutputQueue.send(videoBuffer);
		    	            if( m_rsLog.isDebugEnabled() )
		    	            	m_rsLog.debug( "Sent video PTS = "+m_ulVideoPTS/90+"ms, deltaPTS = "+ ((m_ulVideoPTS - m_ulOldVidPTS)/90) +" ms\n" );
		    	            
		    	            // The video dump gets the frames in queue order, one write per frame.
		    	            if (m_ucStoreVideo)
		    	            {
		    	            	try 
		   						{
		    	            		m_poMpeg2OutVideoFile.write(ucH264FrameBuffer, 0, m_ulH264FrameLength);
		   						} 
		    	            	catch (IOException e) 
		    	            	{
		   							m_rsLog.error("IrdTSParserDemux", e);
		   						}
		    	      
		    	            	// Counts frames, not bytes: 3600 frames, which is 144 s at 25 fps,
		    	            	// close the file.
		    	            	m_ulTotMpeg2OutVideoFileLength++;
		    	            	if (m_ulTotMpeg2OutVideoFileLength >= 3600)  // frame count limit
		    	            	{
		    	            		try 
		    	            		{
		    	            			m_poMpeg2OutVideoFile.close();// stop dumping
		    	            		} 
		    	            		catch (FileNotFoundException e) 
		    	            		{
		    	            			e.printStackTrace();
		    	            		} 
		    	            		catch (IOException e) 
		    	            		{
		    	            			m_rsLog.error("IrdTSParserDemux", e);
		    	            		}
		    	            		m_ucStoreVideo = false;

		    	            		m_ulTotMpeg2OutVideoFileLength = 0;
		    	            	}
		    	            }
		    	      
		    	            m_usH264Offset = 0;
		    	            m_ulH264FrameLength = 0;
		    	        }
		             
		    	        // Nine bytes cover the fixed PES header; the length check below also
		    	        // requires the header data and the 6 delimiter bytes.
		    	        if( usTransportLength < 9 )
		    	        {
		    	        	m_rsLog.error( "Video PES Header exceeds TS packet\n" );
		    	            ResyncDemuxing();
		    	            // resync
		    	            usTsOffset += usTransportLength;
		    	            usTransportLength = 0;
		    	            return;
		    	        }
		    	        // Expects the start code 00 00 01 and stream id 0xE0.
		    	        if( ucBuffer[usTsOffset] != 0x00 || ucBuffer[usTsOffset+1] != 0x00 || ucBuffer[usTsOffset+2] != 0x01 || ucBuffer[usTsOffset+3] != (byte)0xE0 )
		    	        {	// PES stream
		    	        	m_rsLog.error( "No Video PES Header\n" );
		    	            ResyncDemuxing();
		    	            // resync
		    	            usTsOffset += usTransportLength;
		    	            usTransportLength = 0;
		    	            return;
		    	        }
		    	         
		    	        // PES header found
				        m_usVideoPESPacketLength = (short)(((0xFF & ucBuffer[usTsOffset+4]) << 8) | (0xFF & ucBuffer[usTsOffset+5]));
		             	// Only the zero (unbounded) length is accepted for video; frames end at
		             	// the next PES start, not at a byte count.
		             	if( m_usVideoPESPacketLength != 0 )
		    	        {
		    	        	m_rsLog.error( "IrdTSParserDemux - Video - m_usVideoPESPacketLength != 0 ****************" );
		    	            ResyncDemuxing();
		    	            // resync
		    	            usTsOffset += usTransportLength;
		    	            usTransportLength = 0;
			    	        return;
		    	        }
		             	
		    			ucPts_Dts_Flags = (byte) (((ucBuffer[usTsOffset+7])>>6) & 0x3); 
		    	        usPESHeaderLength = (short)((ucBuffer[usTsOffset+8]&0xFF) + 9);
		    	        // Adding 6 ensures that the access unit delimiter after the header lies in
		    	        // this packet, since it is tested and skipped below.
		    	        if( usPESHeaderLength + 6 > usTransportLength )
		    	        {
		    	        	m_rsLog.error( "Video PES Header length exceeds TS packet\n" );
		    	            ResyncDemuxing();
		    	            // resync
		    	            usTsOffset += usTransportLength;
		    	            usTransportLength = 0;
		    	            return;
		    	        }
		    	        usPTSOffset = (short)(usTsOffset + 10);
		             
		    	        // should be 2 or higher
		    	        // otherwise no PTS available
		    	        usTransportLength -= usPESHeaderLength;
		    	        usTsOffset += usPESHeaderLength;
		    	        // Flag values 0 and 1 carry no PTS and cause a resync.
		    	        if( ucPts_Dts_Flags < 2 )
		    	        {
		    	            m_rsLog.error( "Video - Pts_Dts_Flags < 0x2\n" );
		    	            ResyncDemuxing();
			           		usTsOffset += usTransportLength;
			           		usTransportLength = 0;
		    	            // resync
			    	        return;
		    	        }
	
		    			// The stamp is first extrapolated by the learned interval; a PTS-only
		    			// header then overwrites it, while a header with PTS and DTS (3) keeps the
		    			// extrapolated value.
		    			m_ulOldVidPTS = m_ulVideoPTS;
		                m_ulVideoPTS += m_ulVideoDeltaTime;
	
		                if( ucPts_Dts_Flags == 2 ) // PTS flag is set, no DTS
		                {
		                    // Extract new PTS (low 30 bits)
		                    m_ulVideoPTS = (( ucBuffer[usPTSOffset+0] << 22) & 0x3FC00000);
		                    m_ulVideoPTS += (( ucBuffer[usPTSOffset+1] << 14) & 0x003F8000);
		                    m_ulVideoPTS += (( ucBuffer [usPTSOffset+2] << 7) & 0x00007F80);
		                    m_ulVideoPTS += (( ucBuffer [usPTSOffset+3] >> 1) & 0x0000007F);
	
		                    // keep rate, changed, confirm by next pic parameter set
		                    if( m_ulFrameCount - m_ulBFrameCount == 1 )
		                        m_ulVideoDeltaTime = m_ulVideoPTS - m_ulOldVidPTS;
	
		                    // For example, PTS 3600 then 7200 on consecutive PES give an interval
		                    // of 3600 ticks (40 ms); if a PES with flags 3 lies between them, the
		                    // difference is two and the old interval stays.
		                    m_ulBFrameCount = m_ulFrameCount;
	
		                	if(m_rsLog.isDebugEnabled())
		                		m_rsLog.debug( "Decoded PTS = "+ (m_ulVideoPTS/90)+" ms"+ " Rate is "+(m_ulVideoDeltaTime/90)+ " ms\n" );
		                }
	
		                m_ulFrameCount++;
	
		                if( m_ucSearchVideoIDR == 1 )
		                {
		                    // search for I NAL unit
		                    // 00 00 00 01 09 10
		                    if( ucBuffer[usTsOffset+0] != 0x00 || ucBuffer[usTsOffset+1] != 0x00 ||
		                        ucBuffer[usTsOffset+2] != 0x00 || ucBuffer[usTsOffset+3] != 0x01 ||
		                        ucBuffer[usTsOffset+4] != 0x09 || ucBuffer[usTsOffset+5] != 0x10 )
		                    {
				           		usTsOffset += usTransportLength;
		                       continue;
		                    }
	
		                    // Found I frame
		                    m_ucSearchVideoIDR = 0;
		                    // Continuity checking starts here, so counter gaps among the skipped
		                    // packets do not cause a resync.
		                    m_ucInitVideoCounter = 1;
		                }
		            }// end [if( usStartIndicator )] 
		            // The 6-byte delimiter is removed at every PES start, so each assembled frame
		            // begins with the NAL unit that follows it.
		            if( ucStartIndicator == 1)	// skip the 6-byte access unit delimiter
		            {
		            	usTsOffset += 6;
		               usTransportLength -= 6;
		            }
		            // Appends the payload at m_usH264Offset; a copy that would overflow 32768
		            // bytes fails and resyncs.
		            if( !safeCopy( ucBuffer, usTsOffset, ucH264FrameBuffer, m_usH264Offset, usTransportLength )  )
			        {
		            	break; // quit while loop
			        }
		            m_usH264Offset += usTransportLength;
		            m_ulH264FrameLength += usTransportLength;
		            usTsOffset += usTransportLength;
		            usTransportLength = 0;
		            continue;
		         } // end [if( usPid == usVideoPid ) ]
			      else if( usPid != 0xFFFF ) // skip the payload of every other PID
			      {
			    	  // usPid holds 13 bits and never equals 0xFFFF, so the payload of every other
			    	  // PID, PID 0 (PAT) included, is skipped.
			    	  usTsOffset += usTransportLength;
			      }
		   } // end while

	}

	// ======================================================================================================
	private boolean safeCopy( byte[] src, short srcPos, byte[] dest, short destPos, int length )
	{
		// Copies only when the range fits in dest; an ArrayIndexOutOfBoundsException from a bad
		// range is caught. Either failure resyncs and skips the rest of the current packet
		// payload, so callers only have to stop on false.
		boolean isOk = false;
		try 
		{
			if (destPos+length <= dest.length)
			{
				System.arraycopy(src, srcPos, dest, destPos, length);
				isOk = true;
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			m_rsLog.error("safeCopy", e);
		}
		
		if (!isOk) 
		{
			m_rsLog.error( "safeCopy - error Out of Bound - src.length:" + src.length + ", srcPos:" + srcPos + ", dest.length" + dest.length + ", destPos" + destPos + ", length" + length );
            ResyncDemuxing();
			usTsOffset += usTransportLength;
			usTransportLength = 0;
		}

		return isOk;
	} 

	
	// ======================================================================================================
	private void ResyncDemuxing( ) 
	{
		// Puts both streams back into search mode and discards partial frames; the caller must
		// still move usTsOffset past the current payload. Both delta times and the last continuity
		// values are kept.
		m_rsLog.debug( "++++++++++++++++ Resync Demuxing ++++++++++++++++/n" );
		m_ucSearchVideoIDR = 1;
		m_ucSearchAudioFirstPES = 1;
		//
		m_ucInitAudioCounter = 0;
		m_ucInitVideoCounter = 0;
		
		m_ulH264FrameLength = 0;
		m_usH264Offset = 0;
		m_ulH264FrameLength = 0;
		
		m_usAudioFrameLength = 0;
		m_ucAudioHeaderSplit = 0;
		m_usAudioPESPacketLength = 0;
		
		// Both counts restart at zero, so the interval can be learned again from the first two
		// consecutive PTS-only PES.
		m_ulFrameCount = 0;
		m_ulBFrameCount = 0;
		
		// -1 means no PTS has been read since the resync.
		m_ulAudioPTS = -1;
		m_ulVideoPTS = -1;
		m_ulOldVidPTS = -1;
		m_ulOldAudPTS = -1;		
	}	
}
