/*
 * Allocates buffers sized by element count; for example, 6 floats take 24 bytes and 6 shorts take
 * 12.
 */
package com.weltaria.photo4nex.play;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Direct buffers in the native byte order, as GL reads them.
 */
public class IBufferFactory {

	public static FloatBuffer newFloatBuffer(int count) {
		return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public static ShortBuffer newShortBuffer(int count) {
		return ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
	}
}
