/*
 * Wraps a copy of a byte array; getBytes returns that copy itself, not another.
 */
package indicators;

public class ByteData {

	private byte[] bytes;
	
	public ByteData(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public byte[] getBytes() {
		return bytes;
	}
	
}
