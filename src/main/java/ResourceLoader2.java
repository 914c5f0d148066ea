/*
 * Loads startup data from bundled resources: a table of bit-inverted byte strings plus the message
 * texts from /bin/c1.bin, the help and about texts, and one byte from /bin/switch.bin. The byte
 * strings are class names. checkClasses and verifyClass turn lookups of those names into bits of
 * the shared flags byte, and isMemoryOk reads those bits. loadResources must run before
 * verifyClass, since both depend on data.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceLoader2 {
	private static byte[][] data = null;
	public static byte flags = 0;
	public static String helpText, aboutText;// “帮助”“关于”内容
	public static boolean checkPassed = true; // switch.bin 检测结果

	// loadResources：读取类名表与消息文本，检测类与帮助内容。
	public static void loadResources() {
		// Layout: a short entry count, then for each entry a short length and that many bytes,
		// then a short message count followed by that many UTF strings.
		DataInputStream stream = new DataInputStream("/bin/c1.bin".getClass().getResourceAsStream("/bin/c1.bin"));
		try {
			data = new byte[stream.readShort()][];
			for (short idx = (short) 0; idx < data.length; idx++) {
				data[idx] = new byte[stream.readShort()];
				for (short idx2 = (short) 0; idx2 < data[idx].length; idx2++) {
					data[idx][idx2] = stream.readByte();
					byte[] bArr = data[idx];
					byte b = bArr[idx2];
					// XOR with -1 flips every bit, which undoes the inversion the bytes were
					// stored with.
					bArr[idx2] = (byte) (b ^ -1);
				}
			}
			int length = stream.readShort();
			GameCanvas.messageTexts = new String[length];
			for (int i = 0; i < GameCanvas.messageTexts.length; i++) {
				GameCanvas.messageTexts[i] = stream.readUTF();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// checkClasses reads data, so it has to run after the table above is filled.
		checkClasses();
		loadHelp();

		{
			// 验证
			DataInputStream stream1;
			try {
				stream1 = new DataInputStream("".getClass().getResourceAsStream("/bin/switch.bin"));
				// checkPassed becomes false only when the first byte equals 57. If the read
				// throws, checkPassed keeps its earlier value, which starts out true.
				checkPassed = stream1.readByte() != (byte) 57;
			} catch (Exception e) {
				ErrorLog.logError("！！！！导入检测文件异常！！！！检查此文件");
			}
		}

	}

	// loadHelp：读取帮助与关于文本。
	private static void loadHelp() {
		DataInputStream stream = new DataInputStream(
				"/bin/help_about.bin".getClass().getResourceAsStream("/bin/help_about.bin"));
		try {
			// Each section is an int count followed by that many UTF chunks, which are joined
			// without separators.
			int helpCount = stream.readInt();
			StringBuffer temp = new StringBuffer();
			for (int i = 0; i < helpCount; i++) {
				temp.append(stream.readUTF());
			}
			helpText = temp.toString();
			// The buffer is emptied here so the about text does not begin with the help text.
			temp.delete(0, temp.length());
			int aboutCount = stream.readInt();
			aboutText = new String();
			new StringBuffer().append("strAbout len =").append(aboutCount).toString();
			for (int i = 0; i < aboutCount; i++) {
				temp.append(stream.readUTF());
			}
			aboutText = temp.toString();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// isMemoryOk：标志 4 或 8 已置位，或总内存恰为 8000000 时返回 true。
	public static final boolean isMemoryOk() {
		// Example: flags 4 or 8 gives true without checking memory; flags 2 gives true only when
		// totalMemory is exactly 8000000.
		boolean ok = false | ((flags & 4) != 0);
		ok |= (flags & 8) != 0;
		if (!ok) {
			if (Runtime.getRuntime().totalMemory() == 8000000) {
				ok = true;
			}
		}
		return ok;
	}

	// checkClasses：逐个查找类名表中的类，存在则置位对应标志。
	private static void checkClasses() {
		// Runs only while flags is still 0, so once any bit is set, later calls do nothing.
		if (flags != 0) {
			return;
		}
		// Starts at entry 1 because entry 0 is kept for verifyClass. Entry b that resolves through
		// Class.forName sets bit b; a name that fails to load leaves its bit clear.
		for (byte b = (byte) 1; b < data.length; b = (byte) (b + 1)) {
			try {
				Class.forName(new String(data[b]));
				flags = (byte) (flags | (1 << b));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 传入对象为空或其类不是类名表第 0 项所指的类时置位标志 1
	 */
	public static final void verifyClass(Object instance) {
		// After bit 1 is set, later calls skip the check.
		if ((flags & 1) != 0) {
			return;
		}
		try {
			// If Class.forName throws, flags stays as it was.
			flags = (byte) (instance == null
					|| !instance.getClass().equals(Class.forName(new String(data[(byte) 0]))) ? flags | 1 : flags);
		} catch (Exception e) {
		}
	}
}
