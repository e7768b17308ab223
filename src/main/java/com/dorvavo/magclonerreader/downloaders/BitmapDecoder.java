/*
 * Turns stored image files back into decodable images and then decodes them. Before BitmapFactory
 * sees a file, its first two bytes are overwritten with the PNG or JPEG header, chosen from bytes
 * 2 and 3. loadBitmap chains readFileBytes and decodeBytes, while decodeBounds reads only the
 * dimensions. The imageBytes buffer and the RGB_565 options are fields shared by every call on one
 * instance, and decodeBounds both changes and returns those same options.
 */
package com.dorvavo.magclonerreader.downloaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dorvavo.magclonerreader.utils.Logger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BitmapDecoder {

	private static final int END_OF_STREAM = -1;
	private static final int BUFFER_SIZE = 4096;
	/**
	 * Used for JPEG data with RGB_565 and a per-call inSampleSize; decodeBounds also borrows it
	 * for bounds-only probing.
	 */
	private BitmapFactory.Options rgbOptions;
	/**
	 * Used for PNG data; no inSampleSize is ever set on it, so PNGs decode at full size whatever
	 * sample a caller passes.
	 */
	private BitmapFactory.Options argbOptions;
	private byte[] imageBytes;

	public BitmapDecoder() {
		rgbOptions = new BitmapFactory.Options();
		rgbOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		rgbOptions.inPurgeable = true;
		rgbOptions.inInputShareable = true;
		argbOptions = new BitmapFactory.Options();
		argbOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	public Bitmap loadBitmap(File bitmapFile, int sample) {

		Bitmap returnBitmap = null;

		// A missing or zero-length file skips decoding and yields null, and any error or
		// OutOfMemoryError while reading or decoding also ends in null.
		if (bitmapFile.exists() && bitmapFile.length() != 0) {
			try {
				imageBytes = readFileBytes(bitmapFile);
				returnBitmap = decodeBytes(sample, imageBytes);
				// Drops the field's reference to the byte array once it is decoded, so the array
				// can be collected.
				imageBytes = null;
			} catch (OutOfMemoryError oor) {
			} catch (NullPointerException ne) {
			} catch (Exception e) {
				//Some other decoding error
			}
		}
		return returnBitmap;
	}

	public byte[] readFileBytes(File bitmapFile) {

		FileInputStream fstream = null;
		BufferedOutputStream bos = null;

		try {
			fstream = new FileInputStream(bitmapFile);

			ByteArrayOutputStream outByte = new ByteArrayOutputStream();
			bos = new BufferedOutputStream(outByte);

			int n = 0;
			byte[] buf = new byte[BUFFER_SIZE];
			while (END_OF_STREAM != (n = fstream.read(buf))) {
				bos.write(buf, 0, n);
			}

			bos.flush();
			bos.close();

			// The whole file is held in memory; the header patch below needs at least four bytes,
			// and a shorter array lands in the generic catch with its bytes unpatched.
			imageBytes = outByte.toByteArray();

			//restore the first two header bytes: PNG when bytes 2-3 read "NG", otherwise JPEG
			if (imageBytes[2] == (byte) 0x4E && imageBytes[3] == (byte) 0x47) {
				imageBytes[0] = (byte) 0x89;
				imageBytes[1] = (byte) 0x50;
			} else {
				imageBytes[0] = (byte) 0xFF;
				imageBytes[1] = (byte) 0xD8;
			}

		} catch (IOException e) {
			Logger.e("Decode Failed", "Could not load Bitmap from: " + bitmapFile.getAbsolutePath());
		} catch (OutOfMemoryError oor) {
			// No Memory available to instantiate Bitmap
		} catch (NullPointerException ne) {
		} catch (Exception e) {
			//Some other decoding error
		}

		try {
			fstream.close();
			bos.close();
		} catch(OutOfMemoryError e) {

		} catch (Exception e) { e.printStackTrace();}
		return imageBytes;
	}

	public Bitmap decodeBytes(int sample, byte[] imageBytes) {
		Bitmap returnBitmap;
		if (imageBytes.length < 1) {
			returnBitmap = null;
		} else {
			// Example: sample 4 on a 2048x1536 JPEG yields a 512x384 bitmap; the value has no
			// effect on PNG data, because argbOptions is used there.
			rgbOptions.inSampleSize = sample;
			if (imageBytes[2] == (byte) 0x4E && imageBytes[3] == (byte) 0x47) {
				imageBytes[0] = (byte) 0x89;
				imageBytes[1] = (byte) 0x50;
				returnBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, argbOptions);
			} else {
				imageBytes[0] = (byte) 0xFF;
				imageBytes[1] = (byte) 0xD8;
				returnBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, rgbOptions);
			}
		}

		return returnBitmap;
	}

	public BitmapFactory.Options decodeBounds(File bitmapFile, int sample) {
		BitmapFactory.Options returnOptions = null;
		if (bitmapFile.exists() && bitmapFile.length() != 0) {

			FileInputStream fstream = null;
			BufferedOutputStream bos = null;

			try {
				fstream = new FileInputStream(bitmapFile);

				ByteArrayOutputStream outByte = new ByteArrayOutputStream();
				bos = new BufferedOutputStream(outByte);

				int n = 0;
				byte[] buf = new byte[BUFFER_SIZE];
				while (END_OF_STREAM != (n = fstream.read(buf))) {
					bos.write(buf, 0, n);
				}

				bos.flush();
				bos.close();
				imageBytes = outByte.toByteArray();

				if (imageBytes.length < 1) {
					return null;
				}

				//try the JPEG header first
				imageBytes[0] = (byte) 0xFF;
				imageBytes[1] = (byte) 0xD8;
				rgbOptions.inSampleSize = sample;
				rgbOptions.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, this only fills outWidth, outHeight and outMimeType
				// on rgbOptions and returns no bitmap.
				BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, rgbOptions);
				//check height = -1 as the decode will fail and -1 is set
				if (rgbOptions.outHeight == -1) {
					imageBytes[0] = (byte) 0x89;
					imageBytes[1] = (byte) 0x50;
					BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, rgbOptions);
				}
				// later decodes with the shared options must return pixels again
				rgbOptions.inJustDecodeBounds = false;

				imageBytes = null;
			} catch (IOException e) {
				Logger.e("Download Failed", "Could not load Bitmap from: " + bitmapFile.getAbsolutePath());
			} catch (OutOfMemoryError oor) {
				//No Memory available
			}
			try {
				fstream.close();
				bos.close();
			}catch (Exception e){e.printStackTrace();}

			// The caller gets the shared rgbOptions instance, so its out fields change on the next
			// decode through this object; copy them out before calling again.
			returnOptions = rgbOptions;
		}

		return returnOptions;
	}


}
