/**
 * A read cursor over the bytes of a map file, starting at position 0.
 */
final class Buffer {

	private byte[] payload;
	private int position;

	Buffer(int check, byte[] data) {
		payload = data;
		position = 0;
	}

	final int readUnsignedByte() {
		// Masks to 0..255, where readByte keeps the sign.
		return payload[position++] & 0xff;
	}

	final byte readByte() {
		return payload[position++];
	}

	/**
	 * An unsigned value in one or two bytes. A first byte below 128 is the value itself; otherwise
	 * two bytes are read big-endian and 32768 is taken off, which gives 0..32767.
	 */
	final int readSmallInt() {
		// Peeks without moving position, so the branch below reads that first byte again.
		if((payload[position] & 0xff) < 128)
			return readUnsignedByte();
		return (readUnsignedByte() << 8) + readUnsignedByte() - 32768;
	}
}
