/*
 * A serializable holder for a modulus, an exponent and four optional values p, q, dP and dQ.
 * deserialize reads a Boolean flag, then the modulus and exponent, then the four extra values only
 * when the flag is true. It reads them through an ObjectInputStream whose filter admits only
 * Boolean, BigInteger and Number.
 */
package indicators;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigInteger;

public class RsaKey implements Serializable {

	private BigInteger modulus;
	private BigInteger exponent;
	private BigInteger p;
	private BigInteger q;
	private BigInteger dP;
	private BigInteger dQ;

	/**
	 * Set from whether p is non-null; q, dP and dQ are not checked.
	 */
	private Boolean crt;

	public RsaKey(BigInteger modulus, BigInteger exponent, BigInteger p,
			BigInteger q, BigInteger dP, BigInteger dQ) {
		this.modulus = modulus;
		this.exponent = exponent;
		this.p = p;
		this.q = q;
		this.dP = dP;
		this.dQ = dQ;
		crt = p != null;
	}

	public BigInteger getModulus() {
		return modulus;
	}

	public BigInteger getExponent() {
		return exponent;
	}
	
	public static RsaKey deserialize(byte[] data) {
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		ObjectInputStream ois = null;
		RsaKey result = null;

		try {
			ois = new ObjectInputStream(is);
			// The filter is installed before the first readObject, so any other class in the data
			// is rejected and the read throws.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					"java.lang.Boolean;java.math.BigInteger;java.lang.Number;!*"));
			// The order of reads must match the order in which the data was written. A null flag
			// fails when it is unboxed at the if.
			Boolean crt = (Boolean) ois.readObject(); // has crt props?
			BigInteger modulus = (BigInteger) ois.readObject();
			BigInteger exponent = (BigInteger) ois.readObject();
			BigInteger p = null;
			BigInteger q = null;
			BigInteger dP = null;
			BigInteger dQ = null;

			if (crt) {
				p = (BigInteger) ois.readObject();
				q = (BigInteger) ois.readObject();
				dP = (BigInteger) ois.readObject();
				dQ = (BigInteger) ois.readObject();
			}

			result = new RsaKey(modulus, exponent, p, q, dP, dQ);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
