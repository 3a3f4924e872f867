/*
 * Reads a stream of JPEG frames from a DataInputStream on a StreamThread and hands each decoded
 * Bitmap to the VideoSourceListener. For each frame the thread marks the stream, scans for the
 * JPEG start marker to measure the header, and takes the frame length from the header's
 * Content-Length. If that header value cannot be parsed, it scans to the JPEG end marker instead.
 * It then rewinds, skips the header and reads exactly that many bytes. A timer started with the
 * thread checks once a second and calls stopStreaming when no frame has been delivered for 15
 * seconds; stopStreaming is also the shared cleanup path for errors and a normal loop exit.
 */
package com.ixmelix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class MjpegStream implements VideoSource {
	
	private String url;
	private String user;
	private String pass;	
	
	/**
	 * JPEG start-of-image and end-of-image markers, used to locate each frame's header end and, as
	 * a fallback, its end.
	 */
	private final byte[] SOI_MARKER = { (byte) 0xFF, (byte) 0xD8 };
    private final byte[] EOF_MARKER = { (byte) 0xFF, (byte) 0xD9 };
    private final String CONTENT_LENGTH = "Content-Length";
    private int mContentLength = -1;
    private VideoSourceListener frameListener = null;
    private StreamThread streamThread = null;
    
    // 15 seconds
    private static final int TIME_OUT = 15000;
    
    /**
     * 40100 bytes caps the marker scan, the mark read limit and any accepted frame length.
     */
    private static final int FRAME_MAX_LENGTH = 40000 + 100;
    private static final int HEADER_MAX_LENGTH = 100;
    
    private AutoResetEvent getFrameEvent = new AutoResetEvent(false);
    private volatile boolean running = false;
    private DataInputStream outterInputStream = null;
    private long timeoutTimer = 0;    
    /**
     * Set only by the timeout task, so that stopStreaming keeps the listener after a timeout.
     */
    private boolean timedOut = false;
    
    private TimerTask timeoutTask;
    
	@Override
	public void init(String url, String username, String password, VideoSourceListener frameListener) {
		this.url = url;
		this.user = username;
		this.pass = password;
		this.frameListener = frameListener;
	}

	@Override
	public void stopStreaming() {
		Log.d("MjpegStream - stopStreaming", "enter");
		if(timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
		running = false;
		getFrameEvent.set();
		// After a timeout the listener is kept, so the stream thread can still report onError to
		// it if the closed stream makes its read fail.
		if(!timedOut) {
			frameListener = null;
		}
		
		try {
			if(streamThread != null && streamThread.isAlive()) {
				streamThread.interrupt();
				streamThread = null;
			}
		} catch(Exception x) {
			x.printStackTrace();
		}
		try {
						
			if(outterInputStream != null) {
				outterInputStream.close();
				outterInputStream = null;
			}
		} catch (IOException e) {
			Log.d("MjpegStream - stopStreaming - Close Stream", e.toString());
		} catch(Exception x) {
			Log.d("MjpegStream - stopStreaming - Close Stream", x.toString());
		}
	}
	
	/**
	 * Counts bytes consumed through the last byte of the sequence. For example, three header bytes
	 * followed by FF D8 return 5; -1 means no match within FRAME_MAX_LENGTH bytes.
	 */
	private int getEndOfSequence(DataInputStream in, byte[] sequence) throws IOException {
	    int seqIndex = 0;
	    byte c;
	    for(int i=0; i < FRAME_MAX_LENGTH; i++) {
	    	c = (byte) in.readUnsignedByte();
	    	if( c == sequence[seqIndex] ) {
	    		seqIndex++;
	    		if(seqIndex == sequence.length) return i+1;
	    	} else seqIndex = 0;
	    }
	    return -1;
	}
	
	private int getStartOfSequence(DataInputStream in, byte[] sequence) throws IOException {
		int end = getEndOfSequence(in, sequence);
		// The start offset is the end offset minus the marker length: 5 - 2 gives a 3-byte header.
		return (end < 0) ? (-1) : (end - sequence.length);
	}
	
	private int parseContentLength(byte[] headerBytes) throws IOException, NumberFormatException {
	    ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
	    Properties props = new Properties();
	    props.load(headerIn);
	    // Properties accepts "Content-Length: 1234" lines with ':' as separator; a missing key
	    // makes parseInt(null) throw NumberFormatException, which triggers the end-marker
	    // fallback.
	    return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
	}	

	private class StreamThread extends Thread {
		private DataInputStream inputStream;
		
		public StreamThread(DataInputStream in) {
			this.inputStream = in;
		}
		
		@Override
		public synchronized void start() {
			System.out.println("Start Thread");
			// Any earlier timeout check is cancelled, so one check runs per started thread.
			if(timeoutTask != null) {
				timeoutTask.cancel();
				timeoutTask = null;
			}
			timeoutTimer = new Date().getTime();
			// Stop streaming once no frame has arrived within TIME_OUT
			timeoutTask = new TimerTask() {
				public void run() {
					// For example, a last frame at time t and a check at t + 16000 ms exceed the
					// 15000 ms limit and stop streaming.
					if(timeoutTimer + TIME_OUT < new Date().getTime()) {
						timedOut = true;
						stopStreaming();
					}
				};
			};
			new Timer().schedule(timeoutTask, 0, 1000);
			super.start();
		}
		
		@Override
		public void run() {
			int headerLen;
			byte[] header;
			byte[] frameData;
			Bitmap bitmap;
			Date date;
		    while(running) {
		        try {
		        	if(frameListener != null && inputStream != null) {
			        	// The mark lets the stream be rewound after scanning; scanning more than
			        	// FRAME_MAX_LENGTH bytes would invalidate it.
			        	inputStream.mark(FRAME_MAX_LENGTH);
			            headerLen = getStartOfSequence(inputStream, SOI_MARKER);
			            inputStream.reset();
			            if(headerLen < 0) {
			            	throw new IOException("Frame start marker not found");
			            }
			            header = new byte[headerLen];
			            inputStream.readFully(header);
		
			            try
			            {
			                mContentLength = parseContentLength(header);
			            }
			            catch (NumberFormatException e)
			            {
			            	Log.e("MjpegStream - NumberFormatException", e.toString());
			                // The stream now sits just after the header, so this counts the frame
			                // bytes through the end marker inclusive.
			                mContentLength = getEndOfSequence(inputStream, EOF_MARKER);
			            }
			            // The stream rewinds to the frame start, so the header is skipped again
			            // before the body is read.
			            inputStream.reset();
			            if(mContentLength < 0 || mContentLength > FRAME_MAX_LENGTH) {
			            	throw new IOException("Invalid frame length: " + mContentLength);
			            }
			            frameData = new byte[mContentLength];
			            
			            inputStream.skipBytes(headerLen);
			            inputStream.readFully(frameData);
			            
			            try {
				            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(frameData));
				            
				            date = new Date();
				            // timeoutTimer is refreshed only for a frame that decoded and was
				            // delivered.
				            if(running && frameListener != null && bitmap != null) {
					            timeoutTimer = date.getTime();
					            frameListener.onNewFrame(bitmap);
				            }
			            } catch (OutOfMemoryError e) {
			            	// An out-of-memory frame is dropped and the loop moves on to the next
			            	// frame.
			            	if(e != null && e.getMessage() != null) {
			            		Log.e("MjpegStream - StreamThread", e.getMessage());
			            	}
			            	System.gc();
			            }
		        	}
		            // stopStreaming nulls streamThread, which ends the loop on its next pass.
		            if(streamThread == null) running = false;
		        } catch (Exception e) {
		        	// Any read, length or parse failure ends streaming and reports StreamingFailed
		        	// to a listener that is still set.
		        	Log.e("MjpegStream - StreamThread", e.toString());
		        	running = false;
		        	if(frameListener != null) {
		        		frameListener.onError(new CommException("IP Cam video streaming failed.", ErrorCode.StreamingFailed));
		        	}
		        }
		    }
		    
		    // Runs the same cleanup as an external stop: the timer is cancelled and the stream
		    // closed.
		    stopStreaming();
		}
	}
}
