package com.briberia.icontrol.tools.vbiprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.junit.Test;

public class VBIProcessorTest {

	private final ArrayList events = new ArrayList();

	private VBIProcessor processor(int mode) {
		VBIProcessor p = new VBIProcessor(mode);
		p.addVBIEventListener(new VBIEventListener() {
			public void ccNotify(Object source) {
				events.add("cc");
			}
			public void vchipNotify(Object source, int oldValue, int newValue) {
				events.add("vchip " + oldValue + ">" + newValue);
			}
			public void xdsNotify(Object source, int type, Object oldValue, Object newValue) {
				events.add("xds " + type + "=" + newValue);
			}
		});
		return p;
	}

	/** Byte pairs with odd parity; control codes are sent twice, as broadcast. */
	private static byte[] pairs(int[] codes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < codes.length; i++) {
			int c = codes[i];
			out.write(parity(c >> 8));
			out.write(parity(c & 0xFF));
			if ((c >> 8) >= 0x10 && (c >> 8) <= 0x1F) {
				out.write(parity(c >> 8));
				out.write(parity(c & 0xFF));
			}
		}
		return out.toByteArray();
	}

	private static int parity(int b) {
		return Integer.bitCount(b) % 2 == 0 ? b | 0x80 : b;
	}

	/** An XDS packet: start code, type, data pairs, end code and checksum. */
	private static int[] xds(int start, int type, int[] data) {
		int[] codes = new int[data.length / 2 + 2];
		int sum = start + type + 0x0F;
		codes[0] = start << 8 | type;
		for (int i = 0; i < data.length; i += 2) {
			codes[i / 2 + 1] = data[i] << 8 | data[i + 1];
			sum += data[i] + data[i + 1];
		}
		codes[codes.length - 1] = 0x0F << 8 | (-sum & 0x7F);
		return codes;
	}

	private static String row(VBIProcessor p, int row) {
		CCSnapshot s = p.createCCSnapshot();
		return new String(s.getTextBuffer(), row * 32, 32).replace('\0', ' ').trim();
	}

	@Test
	public void popOnShowsAtEndOfCaptionOnItsChannelOnly() {
		// RCL, PAC row 15 indent 0, "HI", then EOC
		int[] loading = { 0x1420, 0x1470, 0x4849 };
		VBIProcessor cc1 = processor(1);
		VBIProcessor cc2 = processor(2);
		cc1.process(pairs(loading));
		cc2.process(pairs(loading));
		assertEquals("", row(cc1, 14));
		assertEquals(0, events.size());

		cc1.process(pairs(new int[] { 0x142F }));
		cc2.process(pairs(new int[] { 0x142F }));
		assertEquals("HI", row(cc1, 14));
		assertEquals("", row(cc2, 14));
		assertEquals(1, events.size());
	}

	@Test
	public void rollUpScrollsWithinItsWindow() {
		VBIProcessor p = processor(1);
		// RU2, then "AB" CR "CD" CR "EF"; channel 2 text (0x1C..) in between is not shown
		p.process(pairs(new int[] { 0x1425, 0x4142, 0x142D, 0x4344, 0x1C2D, 0x5858, 0x142D, 0x4546 }));
		assertEquals("", row(p, 12));
		assertEquals("CD", row(p, 13));
		assertEquals("EF", row(p, 14));
	}

	@Test
	public void extendedCharacterInTheLastColumnReplacesItsFallback() {
		VBIProcessor p = processor(1);
		// RDC (paint-on), PAC row 15 indent 28, "ABCD" up to the last column, then A acute
		p.process(pairs(new int[] { 0x1429, 0x147E, 0x4142, 0x4344, 0x1220 }));
		assertEquals("ABC\u00C1", row(p, 14));
	}

	@Test
	public void xdsPacketInterruptedByCaptionsAndRating() {
		VBIProcessor p = processor(1);
		// Channel class, network name "NETW": start, 2 data pairs, then a caption code, the
		// continue code and the end; the checksum covers only start, type, data and end.
		int[] net = xds(0x05, 0x01, new int[] { 'N', 'E', 'T', 'W' });
		p.process(pairs(new int[] { net[0], net[1], 0x1420, 0x0601, net[2], net[3] }));
		assertEquals("NETW", p.getXDSParameter(VBIProcessor.XDS_NETWORK));

		// a packet with a bad checksum is dropped
		int[] bad = xds(0x05, 0x01, new int[] { 'X', 'Y' });
		bad[2]++;
		p.process(pairs(bad));
		assertEquals("NETW", p.getXDSParameter(VBIProcessor.XDS_NETWORK));

		// Content advisory: US TV parental guidelines, TV-14 with language
		p.process(pairs(xds(0x01, 0x05, new int[] { 0x48, 0x4D })));
		assertEquals(51, p.getRating());
		assertEquals("US TV-14-L", p.getXDSParameter(VBIProcessor.XDS_VCHIP));
		assertEquals("[xds 3=NETW, xds 1=US TV-14-L, vchip 0>51]", events.toString());

		// Canadian English PG: the rating is in the second byte
		p.process(pairs(xds(0x01, 0x05, new int[] { 0x58, 0x44 })));
		assertEquals("CAN PG", p.getXDSParameter(VBIProcessor.XDS_VCHIP));

		p.reset();
		assertEquals(0, p.getRating());
		assertNull(p.getXDSParameter(VBIProcessor.XDS_NETWORK));
	}
}
