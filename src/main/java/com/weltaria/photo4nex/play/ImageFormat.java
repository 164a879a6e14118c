/*
 * Reads and writes an image stored as separately encoded tiles in one file. The layout is a
 * 20-byte header of five big-endian ints (block count, block width, block height, image width,
 * image height), then an 8-byte index/size entry per block, then every block's bytes in the same
 * order. load runs readConfig, then checkSizes, then readData, so the size table is known and
 * checked before any tile bytes are read. output writes the same layout back, and each ImageBlock
 * decodes its own bytes into a Bitmap.
 */
package com.weltaria.photo4nex.play;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageFormat {

	/**
	 * The list order is the order of both the size table and the data section, so readData and
	 * output depend on it matching.
	 */
	private List<ImageBlock> blocks = new ArrayList<ImageFormat.ImageBlock>();
	private int blockWidth = 256;
	private int blockHeight = 128;
	private String path;
	private int width, height;

	public ImageFormat(String path, int blockWidth, int blockHeight, int width, int height) {
		super();
		this.blockWidth = blockWidth;
		this.blockHeight = blockHeight;
		this.width = width;
		this.height = height;
		this.path = path;
	}

	public ImageFormat(String path, int width, int height) {
		this(path, 256, 128, width, height);
	}

	/**
	 * Leaves the 256x128 block defaults and zero width and height until load replaces them from
	 * the file header.
	 */
	public ImageFormat(String path) {
		super();
		this.path = path;
	}

	/**
	 * Header and table must be read before checkSizes can compare them against the file length;
	 * readData then continues on the same buffered stream right after the table.
	 */
	public void load() {
		InputStream fis = null;
		try {
			blocks.clear();
			
			
			Log.e("Load in ImageFormat",path);
			File file = new File(path);
			fis = new BufferedInputStream(new FileInputStream(file));
			this.readConfig(fis);
			this.checkSizes(file.length());
			this.readData(fis);

		} catch (Exception e) {
			e.printStackTrace();
			// A file that fails to load leaves an empty image, not blocks without data.
			blocks.clear();
			width = 0;
			height = 0;
		} finally {
			try {
				fis.close();
				fis = null;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
	}

	private void checkSizes(long fileLength) throws IOException {
		// The 20 bytes are the header and the 8 per block are its index/size entry. For example,
		// blocks of 100 and 50 bytes give 20 + 16 + 150 = 186, so a file shorter than 186 bytes is
		// rejected.
		long total = 20L + 8L * blocks.size();
		for (ImageBlock block : blocks) {
			total += block.getSize();
		}
		if (total > fileLength) {
			throw new IOException("Block sizes exceed file length");
		}
	}

	public ImageBlock getBlock(int index) {
		return blocks.get(index);
	}

	public int getBlockWidth() {
		return blockWidth;
	}

	public void setBlockWidth(int blockWidth) {
		this.blockWidth = blockWidth;
	}

	public int getBlockHeight() {
		return blockHeight;
	}

	public void setBlockHeight(int blockHeight) {
		this.blockHeight = blockHeight;
	}

	public void addBlock(ImageBlock block) {
		this.blocks.add(block);
	}

	public int getBlockCount() {
		return this.blocks.size();
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public static byte[] intToBytes(int v) {
		byte[] des = new byte[4];
		for (int i = 0; i < 4; ++i) {
			// Shifts by 24, 16, 8, then 0, giving big-endian order: 0x01020304 becomes {1, 2, 3,
			// 4}.
			des[i] = (byte) (v >> (32 - (i + 1) * 8));
		}
		return des;
	}

	/**
	 * Writes the exact layout that readConfig and readData expect, so a written file loads back
	 * into the same blocks.
	 */
	public void output(OutputStream os) throws IOException {
		os.write(intToBytes(blocks.size()));
		os.write(intToBytes(this.blockWidth));
		os.write(intToBytes(this.blockHeight));
		os.write(intToBytes(this.width));
		os.write(intToBytes(this.height));
		for (ImageBlock block : this.blocks)
			block.outputConfig(os);
		for (ImageBlock block : this.blocks)
			block.outputData(os);

	}

	/**
	 * The null check makes a second call do nothing, since the first one sets the list to null.
	 */
	public void destroy() {
		if (this.blocks != null) {
			for (ImageBlock block : blocks) {
				block.destroy();
			}
			this.blocks.clear();
			this.blocks = null;
		}
	}

	public void readConfig(InputStream is) throws IOException {
		int count = readInt(is);
		this.blockWidth = readInt(is);
		this.blockHeight = readInt(is);
		this.width = readInt(is);
		this.height = readInt(is);

		// One ImageBlock is created per header count, each reading its 8-byte entry in turn.
		for (int i = 0; i < count; ++i) {
			ImageBlock block = new ImageBlock();
			block.readConfig(is);
			this.addBlock(block);
		}

	}

	public void readData(InputStream is) throws IOException {
		for (ImageBlock block : this.blocks) {
			block.readData(is);
		}
	}

	private static int readInt(InputStream is) throws IOException {
		int[] bits = new int[4];
		bits[0] = is.read();
		bits[1] = is.read();
		bits[2] = is.read();
		bits[3] = is.read();
		// read returns -1 at end of stream, so any missing byte makes the OR negative, while valid
		// bytes 0 to 255 never do.
		if ((bits[0] | bits[1] | bits[2] | bits[3]) < 0) {
			throw new EOFException();
		}
		int ret = 0;
		for (int i = 0; i < 4; ++i) {
			ret = ret << 8;
			ret = (ret | (bits[i] & 0xff));
		}
		return ret;
	}

	public static class ImageBlock {
		private byte[] data;
		private int size;
		private int index;

		public ImageBlock(int size, byte[] data, int index) {
			super();
			this.data = data;
			this.size = size;
			this.index = index;
		}

		public ImageBlock() {
			super();

		}

		public void outputData(OutputStream os) throws IOException {
			os.write(data);
		}

		public void outputConfig(OutputStream os) throws IOException {
			os.write(intToBytes(this.index));
			os.write(intToBytes(this.size));
		}

		public void readConfig(InputStream is) throws IOException {
			this.index = readInt(is);
			this.size = readInt(is);
			// Rejecting a negative size here stops it before checkSizes or the byte-array
			// allocation.
			if (this.size < 0) {
				throw new IOException("Invalid block size: " + this.size);
			}
		}

		// Reads until size bytes are filled or the stream ends; each read asks only
		// for the remaining count.
		public void readData(InputStream is) throws IOException {
			if (size < 0) {
				throw new IOException("Invalid block size: " + size);
			}
			// A size of zero gives an empty array and skips the loop. If the stream ends early,
			// the unread tail stays zero.
			data = new byte[size];
			int readed = 0;
			int ret = 0;
			while (readed < size && (ret = is.read(data, readed, size - readed)) != -1) {
				readed += ret;
			}
		}

		/**
		 * RGB_565 uses two bytes per pixel and has no alpha, and a sample size of 1 decodes at
		 * full resolution. BitmapFactory returns null if the bytes are not a decodable image.
		 */
		public Bitmap createBitmap() {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}

		public int getSize() {
			return size;
		}

		public void destroy() {
			this.data = null;
		}

		public boolean isDestroyed() {
			return this.data == null;
		}

		public void setSize(int size) {
			this.size = size;
		}

		public byte[] getData() {
			return data;
		}

		public void setData(byte[] data) {
			this.data = data;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

	}

}
