/*
 * Static helpers for a MIDlet: parsing an XML response into one Hashtable per item, breaking and
 * clipping text by pixel width, writing big-endian integers, UTF-8 encoding, building gradient
 * colour tables, and saving settings. The settings path runs encodeSettings to bytes and
 * writeRecord to store them, while loadSettings reads the same record back through readRecord and
 * openStore. All of them share one lazily opened record store whose first record holds the
 * settings. The XML parse keeps its document and current nodes in static fields that each
 * parseItems call overwrites.
 */
package PribeNex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static helpers: XML item parsing, text wrapping and clipping, settings
 * storage and encoding.
 */
public final class Util {

	/**
	 * logDebug prints only when the pair it is given equals this value.
	 */
	private static String logTag = "";

	/**
	 * Parse state shared by parseItems; each call replaces these, so results from an earlier parse
	 * are not kept here.
	 */
	private static XmlDocument document;

	private static XmlElement rootNode;

	private static XmlElement currentNode;

	private static XmlElement currentItem;

	/**
	 * Used for all width measurements in clipHead and clipTail, which add one pixel of spacing per
	 * character.
	 */
	protected static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Opened on first use by openStore and reused afterwards.
	 */
	private static RecordStore recordStore = null;

    /** Asks the MIDlet to open the given URL. */
    protected static void openPlatformUrl(String url) {
        try {
            // Exceptions from the platform request are printed and swallowed, so callers get no
            // failure signal.
            PageController.midlet.platformRequest(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	protected static byte[] toBytes(String arg) {
		byte[] toBytes = null;
		// Delegates entirely to TextCodec.encode.
		toBytes = TextCodec.encode(arg);
		return toBytes;
	}

	protected static void copyBytes(byte[] source, int offset, byte[] toCopy,
			int i) {
		// Writes toCopy[0..i) into source starting at offset; source is the destination here and
		// must have room for offset + i bytes.
		for (int j = 0; j < i; j++)
			source[offset + j] = toCopy[j];

	}

	protected static void writeShort(byte[] whereTo, int pos, short what) {
		// Big-endian: high byte first, so 0x1234 gives bytes 0x12, 0x34.
		whereTo[pos] = (byte) (what >> 8);
		whereTo[pos + 1] = (byte) what;
	}

	protected static void writeLong(byte[] whereTo, int pos, long what) {
		// Only the low 32 bits are written, big-endian, in four bytes.
		whereTo[pos] = (byte) ((what >> 24) & 255);
		whereTo[pos + 1] = (byte) ((what >> 16) & 255);
		whereTo[pos + 2] = (byte) ((what >> 8) & 255);
		whereTo[pos + 3] = (byte) (what & 255);
	}

	protected static String[] wrapText(String arg, Font font, int availWidth) {
		int itemCount = 0;
		
		if (arg != null && font != null) {
			StringBuffer foo = new StringBuffer(arg);
			char[] bar = arg.toCharArray();
			int nPos = 0;
			int offsetCounter = 0;
			// Adds each character's width plus one pixel and starts a new line when the running
			// width passes availWidth; existing newlines reset the count.
			for (int i = 0, len = bar.length; i < len; i++) {
				if (bar[i] == 0x000a) {
					itemCount++;
					nPos = 0;
				} else {
					nPos += font.charWidth(bar[i]) + 1;
					if (nPos > availWidth) {
						// offsetCounter shifts the index because every earlier insertion has
						// lengthened the buffer by one character.
						foo.insert(i + offsetCounter, (char)0x000a);
						itemCount++;
						offsetCounter++;
						// The character that overflowed begins the new line, so its width starts
						// the new count.
						nPos = font.charWidth(bar[i]) + 1;
					}
				}
			}
			// The trailing newline ends the last line, so splitLines finds exactly itemCount
			// pieces. With width 6 per character and availWidth 20, "abcde" becomes "abc\nde\n"
			// and yields "abc" and "de".
			itemCount++;
			foo.append((char)0x000a);
			
			return splitLines(foo.toString(), (char)0x000a, itemCount);
		} else {
			return new String[] {"BUG split: " + arg};
		}
		
	}
	
	/**
	 * Cuts source at '\n' into items strings; when items is not positive it first counts newlines
	 * plus one.
	 */
	private static String[] splitLines(String source, char delim, int items) {
		// if count is unknown, get it
		if (items <= 0) {
			items = 1;
			int pos = -1;
			while ((pos = source.indexOf('\n', pos + 1)) >= 0)
				items++;
			if (items < 0)
				return new String[] { source };
		}
		
		String[] list = new String[items];
		
		for (int i = 0; i < items; i++) {
			int pos = source.indexOf('\n');
			// Once no newline is left, every remaining slot gets the rest of the string.
			if (pos == -1) list[i] = source;
			else {
				list[i] = source.substring(0, pos);
				source = source.substring(pos+1);
			}
		}
		return list;
	}
	
	protected static String clipHead(String arg, int width) {
        if (arg != null && !arg.equals("")) {
			int curWidth = 0;
			int i = 0;
			String oArg = "";
			if ((arg != null) && (!arg.equals(""))) try {
				// Measures characters until the next would overflow, returning the prefix that
				// fits. A newline before that point returns the prefix plus '\n', and a string
				// that fits entirely is returned whole. With width 6 per character and width 15,
				// "hello" gives "he".
				while (true) {
					if (arg.charAt(i) == '\n') {
						return new StringBuffer().append(oArg).append('\n')
								.toString();
					}
					curWidth += (smallFont.charWidth(arg.charAt(i)) + 1);
					if (curWidth > width)
						return oArg;
					i++;
					if (i == arg.length())
						return arg;
					oArg = arg.substring(0, i);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			else
	            return "";
	        return oArg;
        } else {
        	return new String("");
        }
	}
	
	protected static String clipTail(String arg, int width) {
        if (arg != null && !arg.equals("")) {
			int nPos = 0;
			int i = 0;
			int nWidth = 0;
			String oArg = "";
			if ((arg != null) && (!arg.equals(""))) try {
				// Sliding window: each new character is added and characters are dropped from the
				// front until the total fits, leaving the longest tail within width. With width 6
				// per character and width 15, "hello" ends with nPos 3 and gives "lo".
				do {
					nWidth += (smallFont.charWidth(arg.charAt(i)) + 1);
					while (nWidth > width) {
						nWidth -= (smallFont.charWidth(arg.charAt(nPos)) + 1);
						nPos++;
					}
					i++;
				} while (i < arg.length());
				oArg = arg.substring(nPos, i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			else
	            return "";
	        return oArg;
        } else {
        	return new String("");
        }
	}

	protected static Hashtable[] parseItems(byte[] data) {
		Vector itemList = new Vector();
		String tmpXml = new String("");
		try {
			try {
				// Both attempts decode as UTF-8; only if the second fails is the platform default
				// charset used.
				tmpXml = new String(data, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				try {
					
					tmpXml = new String(data, "UTF-8");
				} catch (Exception e2) {
					e2.printStackTrace();
					tmpXml = new String(data);
				}
			}
			XmlParser parser = new XmlParser();
			parser.rootTag = "tml";
			// The call that takes the string runs before the no-argument parse that returns the
			// document.
			parser.parse(tmpXml);
			// Checked on the raw text; this method only ever clears the flag, never sets it.
			if (tmpXml.indexOf("<text") == -1) {
				NetworkManager.hasText = false;
			}
			document = parser.parse();
			rootNode = (XmlElement) document.root;
			int childCount = rootNode.children.size();
			for (int i = 0; i < childCount; i++) { // root level children
				currentNode = (XmlElement) rootNode.getChild(i);
				// Each child of each root-level child becomes one Hashtable: "tpp" maps to its
				// text, and each attribute name maps to its value.
				for (int k = 0; k < currentNode.children.size(); k++) { // second level children, one item each
					Hashtable hTable = new Hashtable();
					currentItem = (XmlElement) currentNode.getChild(k);
					hTable.put("tpp", currentItem.text); // item text
					for (int j = 0; j < currentItem.attributes.count; j++) {
						// five slots per attribute: name at +1, value at +4
						hTable.put(j >= 0 && j < currentItem.attributes.count ? currentItem.attributes.entries[j * 5 + 1] : null,
								j >= 0 && j < currentItem.attributes.count ? currentItem.attributes.entries[j * 5 + 4] : null);
					}
					itemList.addElement(hTable);
				}
			}
		} catch (Exception e) {
			// Any exception, including a null text or attribute handed to Hashtable.put, ends
			// parsing; items already collected are still returned.
			e.printStackTrace();
		}
		// Copies the Vector into an array; empty input gives a zero-length array.
		Hashtable[] tmpArray = new Hashtable[itemList.size()];
		for (int i = 0; i < tmpArray.length; i++) {
			tmpArray[i] = new Hashtable();
			tmpArray[i] = (Hashtable) itemList.elementAt(i);
		}
		return tmpArray;
	}

	protected static Hashtable loadSettings() {
		Hashtable hTable = new Hashtable();
		byte[] record = readRecord();
		if (record == null)
			return hTable;

		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			bais = new ByteArrayInputStream(record);
			dis = new DataInputStream(bais);
			// Layout: 2-byte item count, then per entry a 1-byte key length, key bytes, a 2-byte
			// value length and value bytes. Key "a" with value "bc" is 01 61 00 02 62 63 after the
			// count.
			int items = (int) dis.readShort();
			for (int i = 0; i < items; i++) {
				// A failed read inside the loop leaves the entries read so far in the table.
				int keyLength = dis.readByte();
				byte[] keyData = readBytes(keyLength, dis);
				String key = readUtf(keyData, 0, keyLength);
				int dataLength = dis.readShort();
				byte[] alfa = readBytes(dataLength, dis);
				String store = readUtf(alfa, 0, dataLength);
				hTable.put(key, store);
			}
		} catch (Exception e) {
			// No need to do anything, it only means we couldn't load previous
			// settings
			e.printStackTrace();
		}
		return hTable;
	}

	protected static byte[] encodeSettings(Hashtable hTable) {
		if (hTable == null)
			return null;
		byte[] rData = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int hTableSize = hTable.size();
		try {
			Enumeration Ekeys = hTable.keys();
			// Writes the layout loadSettings reads; keys over 127 bytes or values over 32767 bytes
			// do not fit their length fields as read back.
			byte[] hTableData = new byte[2]; // number of items
			writeShort(hTableData, 0, (short) hTableSize);
			baos.write(hTableData);
			while (Ekeys.hasMoreElements()) {
				String currentKey = (String) Ekeys.nextElement();
				byte[] key = currentKey.getBytes("UTF-8");
				int msgSize = 1 + key.length;
				String value = (String) hTable.get(currentKey);
				// Every value must be a String, since it is cast and encoded here.
				byte[] nm = value.getBytes("UTF-8");
				msgSize += (2 + nm.length);
				rData = new byte[msgSize];
				rData[0] = (byte) key.length;
				System.arraycopy(key, 0, rData, 1, key.length);
				int index = 1 + key.length;
				writeShort(rData, index, (short) (nm.length));
				index += 2;
				System.arraycopy(nm, 0, rData, index, nm.length);
				baos.write(rData);
			}
			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private static byte[] readBytes(int count, DataInputStream dis) {
		if (count <= 0 || dis == null)
			return null;
		byte[] rData = null;
		try {
			rData = new byte[count];
			for (int i = 0; i < count; i++) {
				rData[i] = dis.readByte();
			}
		} catch (IOException e) {
		}
		return rData;
	}

	private static String readUtf(byte[] messageLayer, int offset, int length) {
		String utfTxt = "";
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			// Prepends a big-endian 2-byte length so DataInputStream.readUTF can decode the bytes;
			// on failure the empty string is returned.
			byte[] data = new byte[length + 2];
			data[0] = (byte) (length >> 8);
			data[1] = (byte) length;
			System.arraycopy(messageLayer, offset, data, 2, length);
			bais = new ByteArrayInputStream(data); // length prefix lets
													// readUTF decode the bytes
			dis = new DataInputStream(bais);
			utfTxt = dis.readUTF();
			dis.close();
			dis = null;
			bais.close();
		} catch (IOException e) {
			if (dis != null){
				try {
					dis.close();
				} catch (IOException ex) {
				}
			}
			if (bais != null){
				try {
					bais.close();
				} catch (IOException ex) {
				}
			}
		}  catch (Exception e) {
			if (dis != null){
				try {
					dis.close();
				} catch (IOException ex) {
				}
			}
			if (bais != null){
				try {
					bais.close();
				} catch (IOException ex) {
				}
			}
		}finally {
			if (dis != null){
				try {
					dis.close();
				} catch (IOException ex) {
				}
			}
			if (bais != null){
				try {
					bais.close();
				} catch (IOException ex) {
				}
			}
		}
		return utfTxt;
	}

	protected static byte[] toUtf8(String arg) {
		if (arg == null)
			return null;
		int strLength = arg.length();
		// Four bytes per char is the most any branch writes, so the buffer cannot overflow; it is
		// trimmed to the bytes used afterwards.
		byte[] buffer = new byte[strLength << 2];
		int position = 0;
		for (int i = 0; i < strLength; i++) {
			int character = arg.charAt(i);
			if (character < 0x80) {
				buffer[position++] = (byte) character;
			} else if (character < 0x800) {
				buffer[position++] = (byte) ((character >> 6 & 0x1F) | 0xC0);
				buffer[position++] = (byte) ((character & 0x3F) | 0x80);
			} else if (character < 0x00010000) {
				buffer[position++] = (byte) ((character >> 12 & 0x0F) | 0xE0);
				buffer[position++] = (byte) ((character >> 6 & 0x3F) | 0x80);
				buffer[position++] = (byte) ((character & 0x3F) | 0x80);
			} else if (character < 0x00200000) {
				buffer[position++] = (byte) ((character >> 18 & 0x07) | 0xF0);
				buffer[position++] = (byte) ((character >> 12 & 0x3F) | 0x80);
				buffer[position++] = (byte) ((character >> 6 & 0x3F) | 0x80);
				buffer[position++] = (byte) ((character & 0x3F) | 0x80);
			}
		}

		byte[] rData = new byte[position];
		for (int i = 0; i < position; i++) {
			rData[i] = buffer[i];
		}
		return rData;
	}

	// ////////
	// RMS //
	// ////////

	private static RecordStore openStore() {
		if (recordStore == null) {
			try {
				// Creates the store if absent; the empty record added on first open gives record
				// id 1, which readRecord and writeRecord address directly.
				recordStore = RecordStore.openRecordStore("pribenex", true);
				byte[] dummy = new byte[0];
				if (recordStore.getNumRecords() == 0)
					recordStore.addRecord(dummy, 0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return recordStore;
	}

	private static byte[] readRecord() {
		byte[] data = null;
		try {
			data = openStore().getRecord(1);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		// An empty record is treated as no saved settings, so loadSettings returns an empty table.
		if (data == null || data.length == 0)
			return null;
		return data;
	}

	protected static void writeRecord(byte[] dataOut) {
		try {
			// Replaces record 1 in full; a null dataOut throws and is only printed.
			openStore().setRecord(1, dataOut, 0, dataOut.length);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static final String kkey = "CHANGE_ME_KEY_16";

	protected static byte[] encrypt(byte[] nData) {
		Cipher c = new Cipher();
		// Passes the data and the bytes of kkey to Cipher.process and returns whatever it
		// produces.
		byte[] rdata = c.process(nData, kkey.getBytes());
		return rdata;
	}

	/**
	 * Prints msg when pair matches the current log tag.
	 */
	static void logDebug(String pair, String msg) {
		// Messages are dropped unless pair equals logTag.
		if (!Util.logTag.equals(pair))
			return;
		System.out.println(Util.logTag + " log :");
		System.out.println("  "+msg);
	}

	protected static int[] gradientColors(int nCount, int nBegin, int nEnd) {
		int beginR = (nBegin >> 16) ;
		int beginG = (nBegin >> 8) & 0xff;
		int beginB = (nBegin) & 0xff;
		int endR = (nEnd >> 16) ;
		int endG = (nEnd >> 8) & 0xff;
		int endB = (nEnd) & 0xff;
		// Per-channel steps are kept scaled by 100 to hold fractions in integer arithmetic, with
		// the ends fixed to nBegin and nEnd.
		int deltaR = (endR -beginR) *100 / (nCount -2);
		int deltaG = (endG -beginG) *100 / (nCount -2);
		int deltaB = (endB -beginB) *100 / (nCount -2);
		int[] colors = new int[nCount];
		colors[0] = nBegin;
		colors[nCount -1] = nEnd;
		for(int i = 1;i< nCount-1;++i){
			// With nCount 4, blue 0 to 255: deltaB is 12750, so colors 1 and 2 get blue 127 and
			// 255.
			colors[i] = (beginR +i*deltaR/100 << 16) | (beginG +i*deltaG/100 << 8) | (beginB +i*deltaB/100 );
		}
		return colors;
	}

}
