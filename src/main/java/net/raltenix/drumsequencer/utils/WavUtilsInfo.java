package net.raltenix.drumsequencer.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Walks a RIFF/WAVE stream chunk by chunk, recording format fields, data position and size, and
 * LIST INFO text.
 */
public class WavUtilsInfo {

	/**
	 * Returns null if the file does not exist or cannot be opened.
	 */
	public static WavUtilsInfo.WavInfo getWavInfo(String filePath) {

		File file = new File(filePath);

		if(file.exists()){
			// Open a stream to read the audio data from the saved file, closed once read
			try (InputStream is = new FileInputStream(file)) {

				return getWavInfo(is, file.length());

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * A null stream gives an empty WavInfo, not null. End of stream inside the first 12 bytes
	 * gives null. An IOException later returns whatever was filled so far.
	 */
	public static WavUtilsInfo.WavInfo getWavInfo(InputStream is, long inFileSize) {
		
		WavInfo info = new WavInfo();
	
		if (is == null) return info;

		info.FileSize = inFileSize;

		try {

			// ChunkId
			byte[] chunk = new byte[4];
			// Only end of stream (-1) aborts. A short read leaves the remaining bytes zero.
			if(is.read(chunk) < 0) {
				return null;
			}
			info.ChunkId = WavUtils.getHeaderString(chunk);


			// ChunkSize
			chunk = new byte[4];
			if(is.read(chunk) < 0) {
				return null;
			}
			info.ChunkSize = WavUtils.getHeaderInt(chunk);

			
			// Format (4) = 'WAVE 
			chunk = new byte[4];
			if(is.read(chunk) < 0) {
				return null;
			}
			info.Format = WavUtils.getHeaderString(chunk);
			
			// Bytes consumed so far: chunk id 4, size 4, format 4.
			int offset = 12;
			
			// Sub Chunks
			chunk = new byte[4];
			while(is.read(chunk) > 0){

				String	subChunkStr = WavUtils.getHeaderString(chunk);
				// Trimming turns "fmt " into "fmt" for the comparison.
				subChunkStr = subChunkStr.trim();

				offset += 4;
				
				if(subChunkStr.equals("fmt")){
					
					info.FmtChunkId = subChunkStr.trim();
					info.FmtChunkOffset = offset - 4;
					
					// Format SubChunkSize
					byte[] bytes = new byte[4];
					if(is.read(bytes) == bytes.length) {
						info.FmtChunkSize = WavUtils.getHeaderInt(bytes);
					}
					offset += 4;
					
					
					//////////////////////////////////////////////////////////////
					// Format					
					info.FmtOffset = offset;
					
					// Skip non interesting values
					bytes = new byte[2];
					// These 2 skipped bytes are the audio format code.
					if(is.read(bytes) < 0) {
						return null;
					}
					offset += bytes.length;
					
					// Channels
					bytes = new byte[2];
					if(is.read(bytes) < 0) {
						return null;
					}
					info.Channels = WavUtils.getHeaderInt(bytes);
					offset += bytes.length;
										
					// SampleRate
					bytes = new byte[4];
					if(is.read(bytes) < 0) {
						return null;
					}
					info.SampleRate = WavUtils.getHeaderInt(bytes);
					offset += bytes.length;

					// Skip non interesting values
					if(is.skip(4) < 0) { // Skip ByteRate
						return null;
					}
					offset += 4;	
					
					// Skip non interesting values
					if(is.skip(2) < 0) { // Skip Block Align
						return null;
					}
					offset += 2;	
					
					//BitPerSample
					bytes = new byte[2];
					if(is.read(bytes) < 0) {
						return null;
					}
					info.BitPerSample = WavUtils.getHeaderInt(bytes);
					offset += bytes.length;	

					// Skip the rest of a longer fmt chunk, such as an 18-byte or extensible one
					if(info.FmtChunkSize > 16) {
						is.skip(info.FmtChunkSize - 16);
						offset += info.FmtChunkSize - 16;
					}
					//////////////////////////////////////////////////////////////
					
				}else if(subChunkStr.equals("data")){
					
					info.DataChunkId = subChunkStr.trim();
					// Offsets count from the start of the file. For a 44-byte header, fmt starts
					// at 12, the data id at 36, and DataOffset is 44.
					info.DataChunkOffset = offset - 4;
					
					// Data SubChunkSize
					byte[] bytes = new byte[4];
					if(is.read(bytes) == bytes.length) {
						info.DataChunkSize = WavUtils.getHeaderInt(bytes);
					}
					offset += 4;

					info.DataOffset = offset;

					// Skip file data section and continue
					is.skip(info.DataChunkSize);
					
					offset += info.DataChunkSize;
					
				}else if(subChunkStr.equals("LIST")){

					info.ListChunkId = subChunkStr.trim();

					// List SubChunkSize
					byte[] bytes = new byte[4];
					if(is.read(bytes) == bytes.length) {
						info.ListChunkSize = WavUtils.getHeaderInt(bytes);
					}
					offset += 4;	
					
					// Get List. Info type
					bytes = new byte[4];
					if(is.read(bytes) == bytes.length) {
						info.ListChunkType = WavUtils.getHeaderString(bytes);
					}
					offset += 4;	
					
					// While there is remaing data for this LIST section
					int remainingSize = 0;
					// ListChunkSize includes the 4-byte type just read. Each entry is a 4-byte id,
					// a 4-byte size, then the value.
					while(remainingSize < (info.ListChunkSize - 4)){ // -4 because List Info Type of 4Bytes are included in this size
						
						// Read 4bytes to get the value name inside LIST
						bytes = new byte[4];
						String value = "";
						if(is.read(bytes) > 0) {
							value = WavUtils.getHeaderString(bytes);
						}
						remainingSize += 4;	

						// Read size of the value			
						int valueSize = -1;
						bytes = new byte[4];
						if(is.read(bytes) > 0) {
							valueSize = WavUtils.getHeaderInt(bytes);
						}
						remainingSize += 4;	

						// The value must fit inside what remains of the LIST section and of the file
						if(valueSize < 0
								|| valueSize > (long) info.ListChunkSize - 4 - remainingSize
								|| (info.FileSize > 0 && valueSize > info.FileSize)) {
							Log.d("LYDE", "LYDE WavUtilsInfo::getWavInfo LIST invalid value size: " + valueSize);
							// Stops reading entries. offset still advances by the declared LIST
							// size below.
							break;
						}
						
						// The check above bounds this allocation by the LIST and file sizes.
						bytes = new byte[valueSize];
						String valueStr = "";
						if(is.read(bytes) > 0) {
							valueStr = WavUtils.getHeaderString(bytes);
						}
						remainingSize += valueSize;	

						// An odd-length value is followed by a pad byte, which RIFF adds to keep entries even
						if(valueSize % 2 == 1) {
							is.skip(1);
							remainingSize += 1;
						}
						

						/*
							IART :Artist
							IGNR :Genre
							ITRK :Track
							IPRD :Name of the product for which the file was intended
							IWRI :Writer
							IRIP :Ripper
							INAM :Name
							ISFT :Software
							ISRC :Source provider
							ICOP :Copyright notification
							ICOL :Colors
							ICRD :Creation date
							IARL :Archival Location
							ICRP :Cropped
							ISBJ :Subject
							ICMT :Comments
						 */
												
						switch(value){
						
							case "INAM":
								info.ListValueName = valueStr;
								break;
								
							case "IART":
								info.ListValueArtist = valueStr;
								break;
								
							case "ICMT":
								info.ListValueComments = valueStr;
								break;
							
							case "IGNR":
								info.ListValueGenre = valueStr;
								break;
								
							case "ICRD":
								info.ListValueYear = valueStr;
								break;

							default:
								Log.d("LYDE", "LYDE WavUtilsInfo::getWavInfo LIST[" + value + "]: '" + valueStr + "'");
								break;
						}
					}
					
					offset += info.ListChunkSize - 4;
					
				}else{ // Unknown chunk: skip it
					
					// SubChunkSize
					int subChunkSize = 0;
					byte[] bytes = new byte[4];
					if(is.read(bytes) == bytes.length) {
						offset += 4;
						subChunkSize = WavUtils.getHeaderInt(bytes);
					}
					
					is.skip(subChunkSize);
					
					offset += subChunkSize;
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}


		return info;
	}
	
	/**
	 * Filled by getWavInfo. Offsets are byte positions from the file start. BitPerSample stays 16
	 * when no fmt chunk is found.
	 */
	static public class WavInfo {

		public long FileSize;
		
		public String ChunkId;
		public int ChunkSize;
				
		public String FmtChunkId;
		public int FmtChunkSize;
		public int FmtChunkOffset;
		int FmtOffset;
		
		String	DataChunkId;
		int	DataChunkOffset;
		public	int DataOffset;
		public	int DataChunkSize;
		
	    public int Channels;
	    public int SampleRate;
	    public int BitPerSample = 16;
	    
	    String ListChunkId;
	    int	ListChunkSize;
	    String ListChunkType;
		String ListValueArtist;
		String ListValueComments;
		String ListValueGenre;
		String ListValueName;
		String ListValueYear;
		
		public String Format;

		WavInfo() {
		}
	}
}
