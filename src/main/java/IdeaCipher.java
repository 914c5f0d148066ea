/**
 * Decrypts hex-encoded text with the IDEA block cipher, which works on 64-bit blocks with eight
 * rounds and an output step, using 52 sixteen-bit subkeys mixed by XOR, addition mod 65536 and
 * multiplication mod 65537. setKey must run first, because it stores the key that decryptString
 * passes to processBlocks. decryptString turns the hex into bytes with hexToBytes, runs each block
 * through the decryption schedule and trims the text. Any exception is caught there and yields an
 * empty string.
 */
public final class IdeaCipher
{
    private byte[] bKey;
    /**
     * Pads a short key with '0' characters up to 16 and cuts a longer one to 16, so "abc" gains
     * thirteen zeros; getBytes uses the default charset, so non-ASCII characters can give more
     * than 16 bytes.
     */
    public final byte[] setKey(String strKey)
    {

        int l = strKey.length();
        if (l < 16)
            for (int i=0; i<16 - l; i++)
                strKey += "0";
        else
            strKey = strKey.substring(0, 16);

        this.bKey = strKey.getBytes();
        return bKey;
    }
    
	public final String decryptString(String encrypted)
	{
		String result = "";
		try
		{
		    int nLen;
			// A null key (setKey never called), an odd-length input or a non-hex input all throw
			// here and end in the empty result.
			String decrypted = new String(processBlocks(this.bKey, hexToBytes(encrypted.getBytes()), false));
            nLen = decrypted.length();
            // Decoded text shorter than six characters makes this throw, which also returns the
            // empty string.
            return decrypted.substring(0, nLen - 6);		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	private static int readWord(byte[] buf, int pos)
	{
		// Big-endian: the bytes 0x12 and 0x34 give 0x1234, and masking stops a byte such as 0xFF
		// from sign-extending.
		return ((buf[pos] << 8) & 0xFF00)
				+ (buf[pos + 1] & 0xFF);
	}
	private static void writeWord(int v, byte[] buf, int pos)
	{
		buf[pos] = (byte) (v >>> 8);
		buf[pos + 1] = (byte) v;
	}
	/**
	 * Multiplies mod 65537, with 0 standing for 65536. Because 65536 ≡ -1, the result is the low
	 * word minus the high word, plus one on borrow. Example: 256*256 = 65536 gives low 0 and high
	 * 1, so 0-1+1 = 0, which means 65536.
	 */
	private static int mulMod(int a, int b)
	{
		if (a == 0)
			return (0x10001 - b) & 0xFFFF;
		else if (b == 0)
			return (0x10001 - a) & 0xFFFF;
		else
		{
			int product = a * b;
			int lowerWord = product & 0xFFFF;
			int upperWord = product >>> 16;
			int result = lowerWord
						- upperWord
						+ (lowerWord < upperWord ? 1
								: 0);
			return result & 0xFFFF;
		}
	}
	/**
	 * Extended Euclid over 65537; 0 and 1 are their own inverses. Example: for a = 2, t1 = 32768
	 * and q = 1, so the loop is skipped and (1-32768) & 0xFFFF = 32769, and 2*32769 = 65538 ≡ 1.
	 */
	private static int inverseMod(int a)
	{
		if (a < 2)
			return a;
		int p = 0x10001;
		int q = 0x10001;
		int t0 = 1;
		int t1 = p / a;
		q %= a;
		while (q != 1)
		{
			p = a / q;
			a %= q;
			t0 = (t0 + t1 * p) & 0xFFFF;
			if (a == 1)
				return t0;
			p = q / a;
			q %= a;
			t1 = (t1 + t0 * p) & 0xFFFF;
		}
		return (1 - t1) & 0xFFFF;
	}
	/**
	 * The first eight words come straight from the key. Each later group of eight comes from the
	 * previous 128 bits rotated left by 25: the low 7 bits of one word are joined with the high 9
	 * bits of the next. Cases 6 and 7 of i & 7 wrap within the group, so ik[14] uses ik[7] and
	 * ik[0].
	 */
	private int[] expandKey(byte[] key)
	{
		int[] ik = new int[6 * 8 + 4];
		byte[] newKey;
		if (key.length < 16)
		{
			newKey = new byte[16];
			System.arraycopy(key, 0, newKey,
								newKey.length - key.length,
								key.length);
		}
		else
			newKey = key;
		for (int j = 0; j < 8; ++j)
			ik[j] = readWord(newKey, j << 1);
		for (int i = 8; i < 6 * 8 + 4; ++i)
		{
			if ((i & 7) < 6)
				ik[i] = ((ik[i - 7] & 127) << 9 | ik[i - 6] >> 7) & 0xFFFF;
			else if ((i & 7) == 6)
				ik[i] = ((ik[i - 7] & 127) << 9 | ik[i - 14] >> 7) & 0xFFFF;
			else
				ik[i] = ((ik[i - 15] & 127) << 9 | ik[i - 14] >> 7) & 0xFFFF;
		}
		return ik;
	}
	/**
	 * Always adds 1 to blockSize bytes, each holding the pad length: 5 bytes become 8 with three
	 * 3s, and 8 bytes gain eight 8s.
	 */
	private static byte[] padBlock(byte[] inBlock, int blockSize)
	{
		int resLength = inBlock.length + blockSize
							- (inBlock.length % blockSize);
		byte[] res = new byte[resLength];
		System.arraycopy(inBlock, 0, res, 0, inBlock.length);
		for (int j = inBlock.length; j < res.length; ++j)
			res[j] = (byte) (res.length - inBlock.length);
		return res;
	}
	/**
     * IDEA加解密算法(key,数据)
     * @param bKey byte[] 密钥，不足16字节时填充，超过16字节截取前16字节
     * @param bytes byte[] 待处理数据
     * @param bEncrypt boolean 处理模式  true为加密，false为解密
	 * @return 处理后的数组
	 */
	private byte[] processBlocks(byte[] bKey, byte[] bytes, boolean bEncrypt)
	{
		int b = 8;
		// A 16-byte key gains another 16 bytes here; only the first 16 are copied into ikey.
		byte[] key = padBlock(bKey, 16);
        byte[] desBuff = padBlock(bytes, b);
		int nCount = desBuff.length / b;
		byte[] result = new byte[desBuff.length];
		for (int i = 0; i < nCount; ++i)
		{
			byte[] ikey = new byte[16];
			byte[] block = new byte[b];
			System.arraycopy(key, 0, ikey, 0, ikey.length);
			System.arraycopy(desBuff, i << 3, block, 0, block.length);
			byte[] resBlock = new byte[b];
            int[] roundKeys;
            if (bEncrypt)
                roundKeys = expandKey(ikey);
            else
            {
                // Fills the decryption keys from the end: inverses for each group's first and
                // fourth key, negatives for the second and third, and the multiply-add keys
                // carried over unchanged.
                int src = 0;
                int dst = 52;
                int[] temp = expandKey(ikey);
                roundKeys = new int[52];

                // for decrypt make deciphering key from enciphering key

                int t1, t2, t3;

                t1 = inverseMod(temp[src++]);
                t2 = (0 - temp[src++]) & 0xFFFF;
                t3 = (0 - temp[src++]) & 0xFFFF;

                roundKeys[--dst] = inverseMod(temp[src++]);
                roundKeys[--dst] = t3;
                roundKeys[--dst] = t2;
                roundKeys[--dst] = t1;

                for (int k = 1; k < 8; k++) {

                    t1 = temp[src++];
                    t2 = temp[src++];

                    roundKeys[--dst] = t2;
                    roundKeys[--dst] = t1;

                    t1 = inverseMod(temp[src++]);
                    t2 = (0 - temp[src++]) & 0xFFFF;
                    t3 = (0 - temp[src++]) & 0xFFFF;

                    roundKeys[--dst] = inverseMod(temp[src++]);
                    roundKeys[--dst] = t2;
                    // Middle groups store the negated keys swapped, to match the per-round
                    // middle-word swap; the first and last groups keep their order.
                    roundKeys[--dst] = t3;
                    roundKeys[--dst] = t1;
                }

                t1 = temp[src++];
                t2 = temp[src++];

                roundKeys[--dst] = t2;
                roundKeys[--dst] = t1;

                t1 = inverseMod(temp[src++]);
                t2 = (0 - temp[src++]) & 0xFFFF;
                t3 = (0 - temp[src++]) & 0xFFFF;

                roundKeys[--dst] = inverseMod(temp[src]);
                roundKeys[--dst] = t3;
                roundKeys[--dst] = t2;
                roundKeys[--dst] = t1;
            }
			int iRound = b / 2;
			int[] x = new int[iRound];
			int k1 = 0;
			for (int j = 0; j < iRound; ++j)
			{
				x[j] = readWord(block, j << 1);
			}
			// Each round uses six keys: words 0 and 3 are multiplied and words 1 and 2 added, then
			// the pair XORs pass through a multiply-add step.
			for (int j = 0; j < 8; ++j)
			{
				int mx1 = mulMod(x[0], roundKeys[k1++]);
				int mx2 = (x[1] + roundKeys[k1++]) & 0xFFFF;
				int mx3 = (x[2] + roundKeys[k1++]) & 0xFFFF;
				int mx4 = mulMod(x[3], roundKeys[k1++]);
				int xor1 = mx3;
				int xor2 = mx2;
				xor1 ^= mx1;
				xor2 ^= mx4;
				int m5 = mulMod(xor1, roundKeys[k1++]);
				int z1 = (xor2 + m5) & 0xFFFF;
				int m6 = mulMod(z1, roundKeys[k1++]);
				z1 = (m5 + m6) & 0xFFFF;
				x[0] = mx1 ^ m6;
				x[1] = m6 ^ mx3;
				x[2] = z1 ^ mx2;
				x[3] = mx4 ^ z1;
			}
			// The last round undoes the swap of the middle words.
			int middle = x[1];
			// Four more keys after the rounds' 48 bring k1 to 52.
			x[0] = mulMod(x[0], roundKeys[k1++]);
			x[1] = (x[2] + roundKeys[k1++]) & 0xFFFF;
			x[2] = (middle + roundKeys[k1++]) & 0xFFFF;
			x[3] = mulMod(x[3], roundKeys[k1++]);
			for (int j = 0; j < iRound; ++j)
				writeWord(x[j], resBlock, j << 1);
			System.arraycopy(resBlock, 0, result, i << 3, resBlock.length);
		}
		return result;
	}
	/**
	 * Each pair of characters is parsed in base 16 and cast to a byte, so "ff" becomes -1.
	 */
	private static byte[] hexToBytes(byte[] hexBytes)
	{
		if (hexBytes.length % 2 != 0)
			throw new IllegalArgumentException("Length Not Double Num");
		byte[] result = new byte[hexBytes.length / 2];
		for (int i = 0; i < hexBytes.length; i += 2)
		{
			String cur = new String(hexBytes, i, 2);
			result[i / 2] = (byte) Integer.parseInt(cur, 16);
		}
		return result;
	}
}
