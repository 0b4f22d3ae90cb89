/*
 * Writes an object graph to a byte array with ObjectOutputStream and reads it back with
 * ObjectInputStream. Both methods turn checked failures into IllegalArgumentException, so callers
 * need no try block.
 */
package com.belrera.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns a game into the bytes stored in a database blob and back, by Java serialization.
 */
public class BlobHelper
{
	public static byte[] createBlob(Object object)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Try-with-resources closes, and so flushes, the stream before toByteArray reads the
		// bytes.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot serialize " + object, e);
		}
		return bytes.toByteArray();
	}

	public static Object getBlob(byte[] blob)
	{
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(blob))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("Cannot read a stored object", e);
		}
	}
}
