/*
 * Reads a whole MP3 stream into memory, without closing the stream. It fills artist, album and
 * year from an ID3v2 tag at the start, using the frame layout of version 2.2, 2.3 or 2.4. It then
 * fills any field still empty from the 128-byte ID3v1 tag at the end. Helpers decode sizes, text
 * encodings and NUL-padded strings.
 */
package syrodor.mp3.masteran.kicau.lovebird.ngekek.terbaru.terlengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The ID3 tags of an MP3 file; a tag the file lacks is empty. */
public class TrackInfo {
	public String artist = "";
	public String album = "";
	public String year = "";

	/** Reads the ID3v2 tag at the start of the file, then fills what is still empty from an ID3v1 tag at its end. */
	static TrackInfo read(InputStream in) throws IOException {
		// The whole file is buffered, so memory use grows with the file's size.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		byte[] data = bytes.toByteArray();
		TrackInfo info = new TrackInfo();
		// Ten bytes is the ID3v2 header length; the tag is read only when the data starts with
		// "ID3".
		if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			info.readId3v2(data);
		}
		// The ID3v1 tag is the last 128 bytes: "TAG", a 30-byte title, then artist at offset 33,
		// album at 63 and year at 93.
		int v1 = data.length - 128;
		if (v1 >= 0 && data[v1] == 'T' && data[v1 + 1] == 'A' && data[v1 + 2] == 'G') {
			info.artist = info.artist.isEmpty() ? latin1(data, v1 + 33, 30) : info.artist;
			info.album = info.album.isEmpty() ? latin1(data, v1 + 63, 30) : info.album;
			info.year = info.year.isEmpty() ? latin1(data, v1 + 93, 4) : info.year;
		}
		return info;
	}

	private void readId3v2(byte[] data) {
		int version = data[3];
		// Bytes 6 to 9 hold the tag size without its 10-byte header, clamped to the data: bytes 00
		// 00 02 01 give 2*128+1 = 257, so end is 267.
		int end = Math.min(data.length, 10 + syncsafe(data, 6));
		int pos = 10;
		// Flag 0x40 marks an extended header. In v2.4 its syncsafe size counts itself; in v2.3 the
		// size leaves out its own 4 size bytes, so 4 is added.
		if ((data[5] & 0x40) != 0) {
			pos += version == 4 ? syncsafe(data, 10) : integer(data, 10) + 4;
		}
		// v2.2 frames have a 3-byte id and 3-byte size; later versions have a 4-byte id, a 4-byte
		// size and 2 flag bytes.
		int idLength = version == 2 ? 3 : 4;
		int headerLength = version == 2 ? 6 : 10;
		// A zero byte where a frame id should start marks the padding after the last frame.
		while (pos + headerLength <= end && data[pos] != 0) {
			String id = new String(data, pos, idLength, StandardCharsets.ISO_8859_1);
			int size = version == 2 ? ((data[pos + 3] & 0xff) << 16) | ((data[pos + 4] & 0xff) << 8) | (data[pos + 5] & 0xff)
					: version == 4 ? syncsafe(data, pos + 4) : integer(data, pos + 4);
			int start = pos + headerLength;
			// A zero or overlong size stops reading, so a damaged frame never reads past the tag.
			if (size <= 0 || start + size > end) {
				break;
			}
			String text = text(data, start, size);
			if (id.equals("TPE1") || id.equals("TP1")) {
				artist = text;
			} else if (id.equals("TALB") || id.equals("TAL")) {
				album = text;
			} else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) {
				// TDRC may hold a full timestamp such as "2004-05-06"; only the first four
				// characters are kept.
				year = text.length() > 4 ? text.substring(0, 4) : text;
			}
			pos = start + size;
		}
	}

	/** A text frame: an encoding byte, then the text. */
	private static String text(byte[] data, int start, int size) {
		// The encoding byte gives the charset: 1 is UTF-16 with a byte-order mark, 2 is UTF-16BE,
		// 3 is UTF-8, and 0 or any other value is ISO-8859-1.
		Charset charset = data[start] == 1 ? StandardCharsets.UTF_16 : data[start] == 2 ? StandardCharsets.UTF_16BE
				: data[start] == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
		// Skips the encoding byte, which size counts.
		return trim(new String(data, start + 1, size - 1, charset));
	}

	private static String latin1(byte[] data, int start, int length) {
		return trim(new String(data, start, length, StandardCharsets.ISO_8859_1));
	}

	private static String trim(String text) {
		// Cuts at the first NUL, which covers both v1 padding and v2 terminators.
		int nul = text.indexOf('\0');
		return (nul >= 0 ? text.substring(0, nul) : text).trim();
	}

	/**
	 * Uses 7 bits per byte and ignores each top bit, giving a 28-bit value.
	 */
	private static int syncsafe(byte[] data, int pos) {
		return ((data[pos] & 0x7f) << 21) | ((data[pos + 1] & 0x7f) << 14) | ((data[pos + 2] & 0x7f) << 7) | (data[pos + 3] & 0x7f);
	}

	/**
	 * A plain big-endian 32-bit value.
	 */
	private static int integer(byte[] data, int pos) {
		return ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
	}
}
