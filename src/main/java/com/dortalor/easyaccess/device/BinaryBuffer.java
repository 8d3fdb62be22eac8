/*
 * Decodes a stream of fixed-size 16-byte binary records into text lines in a record file. start
 * must come first: it opens the file, allocates a 2048-byte staging buffer and records the start
 * uptime. Each append stages the new bytes after any partial record left over from the previous
 * call, writes one line per complete record, and moves the remainder to the front of the buffer.
 * stop flushes and closes the file, after which append throws.
 */
package com.dortalor.easyaccess.device;

import android.os.SystemClock;
import android.util.Log;

import com.dortalor.easyaccess.core.storage.AndroidUtils;
import com.dortalor.easyaccess.core.storage.FileUtils;
import com.dortalor.easyaccess.core.storage.HexEncoder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public class BinaryBuffer {
	
	/**
	 * Uptime in ms when start ran; every line's timestamp is measured from it.
	 */
	private Long startTime = null;
	/**
	 * Between calls it holds only the unfinished tail of a record, at its start; that tail plus
	 * the next size must fit in 2048 bytes, or put overflows.
	 */
	private ByteBuffer buffer;
	private FileWriter writer;
	private String currentFile = "";
	private HexEncoder encoder = new HexEncoder();
	private String outputDir = FileUtils.getRecordsDir();
	
	//region Helper functions

	private String formatEntry() {
		// One record is 4 id bytes, a length byte, 3 skipped bytes and 8 data bytes, 16 in all.
		// The id bytes are reversed, so stored 23 01 00 00 is encoded as 00 00 01 23.
		long timeDiff = this.currentUptime() - this.startTime;

		// Read the 4 frame id bytes and reverse their order
		byte _data[] = new byte[]{
				this.buffer.get(), this.buffer.get(),
				this.buffer.get(), this.buffer.get()
		};

		byte data[] = new byte[] {
				_data[3], _data[2], _data[1], _data[0]
		};

		// Convert bytes into hex representation
		String frame_id = encoder.bytesToHex(data, 4);
		// The length byte says how many of the 8 data bytes are payload.
		int dlc = ((char) this.buffer.get());


		// Skip the three bytes that follow the length byte
		this.buffer.get();
		this.buffer.get();
		this.buffer.get();

		String payload = encoder.bufferToHex(this.buffer, dlc);

		// Skip the unused part of the 8 data bytes
		int i = dlc; while(i < 8) {
			this.buffer.get();
			i++;
		}

		// 65432 ms since start prints as "(65.432)", followed by "can1", the id and the payload
		// joined by "#".
		return String.format(Locale.getDefault(), "(%d.%03d), %s %s#%s",
				(int)timeDiff/*seconds*/ / 1000,
				timeDiff/*ms*/ % 1000,
				"can1",
				frame_id,
				payload
		);
	}

	private long currentUptime(){
		return SystemClock.uptimeMillis();
	}
	//#endregion

	//#region Public Functions
	public String getRecordPath(){
		return currentFile;
	}

	/**
	 * Returns false when storage is not mounted, when the directory or file cannot be created or
	 * written, or on an IOException. FileWriter truncates an existing file, and the fresh buffer
	 * drops any partial record from an earlier recording.
	 */
	public boolean start(String filename){
		if (!AndroidUtils.isExternalStorageMounted())
			return false;

		try {
			Log.d("CanRecorder", "Can recorder started. File: " + filename);
			File dir = new File(this.outputDir);
			if (!dir.exists()){
				if (!dir.mkdirs()) return false;
			}

			String filepath = this.outputDir + filename;
			File file = new File(filepath);
			if (!file.exists()){
				if (!file.createNewFile()) return false;
			}
			
			// Check we actually have permissions
			if (!file.canWrite()) return false;			
			
			this.writer = new FileWriter(file);
			this.buffer = ByteBuffer.allocate(2048);

			// Set the start time of the recording
			this.startTime = this.currentUptime();
			this.currentFile = filepath;

			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * close runs even if flush throws; the writer is nulled so a later append fails fast.
	 */
	public synchronized void stop(){
		Log.d("CanRecorder", "Can Recorder stopped");
		if (this.writer != null) {
			try{
				try {
					this.writer.flush();
				} finally {
					this.writer.close();
				}
			} catch(IOException e){
				e.printStackTrace();
			}
			this.writer = null;
		}
		this.currentFile = "";
	}

	public synchronized void append(byte[] byteBuffer, int size) throws IOException{
		if (this.writer == null) throw new IllegalStateException("File writer stream hasn't been created");

		// The position here equals the byte count of the tail carried over from the last call (0
		// on the first).
		int lastPosition = this.buffer.position();
		this.buffer.put(byteBuffer, 0, size);
		
		((Buffer) this.buffer).position(0);
		// The loop runs while a full record fits before end (lastPosition + size). With a 6-byte
		// tail and size 30, end is 36: records decode at 0 and 16, and the 4 bytes at 32 are
		// carried over.
		while ((this.buffer.position() + 16) - lastPosition <= size) {
			this.writer.append(this.formatEntry());
			this.writer.append("\n");
		}

		int end = lastPosition + size;
		// When the data ends exactly on a record boundary, nothing is carried and the next call
		// starts at 0.
		if (this.buffer.position() < end) {
			// Keep the partial frame at the start of the buffer for the next write
			ByteBuffer copy = ByteBuffer.allocate(end - this.buffer.position());
			while (this.buffer.position() < end)
				copy.put(this.buffer.get());
			((Buffer) copy).flip();
			((Buffer) this.buffer).position(0);
			this.buffer.put(copy);
		} else {
			((Buffer) this.buffer).position(0);
		}

		// Flushed on every call, so decoded lines reach the file without waiting for stop.
		this.writer.flush();
	}
	// #endregion
}
