package indicators;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;

public class RsaBlockDecoder {

	public static ByteData decodeBlocks(ByteData data, RsaKey key) {
		// Create input stream on byte array
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data.getBytes()));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		try {
			// Number of blocks
			final int blocksAmount = input.readInt();

			// Decode blocks
			for (int i = 0; i < blocksAmount; i++) {
				// Length of the decoded block
				final int javaBlockLength = input.readUnsignedShort();
				
				// Data Length
				final int dataLength = input.readUnsignedShort();
	
				// Data
				final byte[] encryptedData = new byte[dataLength];
				input.readFully(encryptedData);
				
				// Create array that BigInteger understands (highest byte = 0x00)
				byte[] encryptedDataEx = new byte[dataLength + 1];
				System.arraycopy(encryptedData, 0, encryptedDataEx, 1, dataLength);
	
				// Decrypt data
				final BigInteger hugeData = new BigInteger(encryptedDataEx).modPow(
						key.getModulus(), key.getExponent());
				
				// Convert to byte array
				byte[] hugeBytes = hugeData.toByteArray();
				
				// Check bytes length, pad in front
				if (hugeBytes.length < javaBlockLength) {
					byte[] newhugeBytes = new byte[javaBlockLength];
					
					// Copy bytes to end of new array
					System.arraycopy(hugeBytes, 0, newhugeBytes, javaBlockLength - hugeBytes.length, hugeBytes.length);
					
					// Assign
					hugeBytes = newhugeBytes;
				} else if (hugeBytes.length > javaBlockLength) {
					byte[] newhugeBytes = new byte[javaBlockLength];
					
					// Copy the trailing bytes to the front of the new array
					System.arraycopy(hugeBytes, hugeBytes.length - newhugeBytes.length, newhugeBytes, 0, newhugeBytes.length);
				
					// Assign
					hugeBytes = newhugeBytes;
				}
				
				// Write the decrypted bytes
				output.write(hugeBytes);
			}
			
			// Close streams
			input.close();
			output.close();
		} catch (IOException e) {
			throw new RuntimeException(xorString(""), e);
		}

		// Create data
		return new ByteData(output.toByteArray());
	}

	private static String xorString(String str) {
		char[] chars = str.toCharArray();
		final int mod = chars.length;
	
		for (int i=0; i<mod; i++) {
			char newChar = chars[i];
	
			switch (i % 5) {
				case 0:
					newChar ^= 22;
					break;
				
				case 1:
					newChar ^= 84;
					break;
				
				case 2:
					newChar ^= 8;
					break;
				
				case 3:
					newChar ^= 62;
					break;
				
				default:
					newChar ^= 90;
					break;
			}
	
			chars[i] = newChar;
		}
	
		return new String(chars);
	}

}
