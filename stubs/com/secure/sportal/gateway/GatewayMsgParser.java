// Stand-in for the vendor SDK class GatewayMsgParser: reads the address and port fields of a
// service in the user data. Address: '|'-separated entries, each an IPv4 address, a range
// "a.b.c.d-e.f.g.h" (or "-h", last octet only), a subnet "a.b.c.d/n" or a host name.
// Ports: '|' or ','-separated "protocol:port" or "protocol:from-to" (6 tcp, 17 udp, 0 any).
package com.secure.sportal.gateway;

import com.secure.sportal.entry.SPServiceHostInfo;

import java.util.ArrayList;
import java.util.List;

public class GatewayMsgParser {

	public static SPServiceHostInfo parseServiceIP(int accessType, String serverName, String ipList) {
		SPServiceHostInfo info = new SPServiceHostInfo();
		String host = serverName == null ? "" : serverName.trim();
		long low = -1, high = -1;
		for (String part : (ipList == null ? "" : ipList).split("\\|")) {
			part = part.trim();
			if (part.length() == 0)
				continue;
			long[] range = ipRange(part);
			if (range == null) {
				if (host.length() == 0)
					host = part;
				continue;
			}
			if (low < 0 || range[0] < low)
				low = range[0];
			if (range[1] > high)
				high = range[1];
		}
		info.ip_start = low < 0 ? "" : ipText(low);
		info.ip_end = high < 0 ? "" : ipText(high);
		info.hostname = host.length() == 0 ? info.ip_start : host;
		return info;
	}

	/** Each element is a String "tcp/80", "udp/1000-2000" or "any/53". */
	public static List<Object> parseServicePort(String typePort) {
		List<Object> list = new ArrayList<Object>();
		for (String part : (typePort == null ? "" : typePort).split("[|,]")) {
			String[] pp = part.trim().split(":");
			if (pp.length != 2 || !pp[1].trim().matches("\\d+(-\\d+)?"))
				continue;
			String proto = pp[0].trim();
			String name = proto.equals("6") ? "tcp" : proto.equals("17") ? "udp" : proto.equals("0") ? "any" : proto;
			list.add(name + "/" + pp[1].trim());
		}
		return list;
	}

	public static String portListToString(List<?> ports) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; ports != null && i < ports.size(); i++)
			sb.append(i == 0 ? "" : ",").append(ports.get(i));
		return sb.toString();
	}

	private static long[] ipRange(String text) {
		int dash = text.indexOf('-'), slash = text.indexOf('/');
		long start = ipValue(dash > 0 ? text.substring(0, dash) : slash > 0 ? text.substring(0, slash) : text);
		if (start < 0)
			return null;
		if (dash > 0) {
			String tail = text.substring(dash + 1).trim();
			long end = tail.matches("\\d{1,3}") ? (start & 0xFFFFFF00L) | Integer.parseInt(tail) : ipValue(tail);
			return end < start ? null : new long[] { start, end };
		}
		if (slash > 0) {
			String suffix = text.substring(slash + 1).trim();
			if (!suffix.matches("\\d{1,2}") || Integer.parseInt(suffix) > 32)
				return null;
			int bits = Integer.parseInt(suffix);
			long mask = bits == 0 ? 0 : (0xFFFFFFFFL << (32 - bits)) & 0xFFFFFFFFL;
			return new long[] { start & mask, (start & mask) | (~mask & 0xFFFFFFFFL) };
		}
		return new long[] { start, start };
	}

	private static long ipValue(String text) {
		String[] p = text.trim().split("\\.");
		if (p.length != 4)
			return -1;
		long v = 0;
		for (String octet : p) {
			if (!octet.matches("\\d{1,3}") || Integer.parseInt(octet) > 255)
				return -1;
			v = (v << 8) | Integer.parseInt(octet);
		}
		return v;
	}

	private static String ipText(long v) {
		return ((v >> 24) & 255) + "." + ((v >> 16) & 255) + "." + ((v >> 8) & 255) + "." + (v & 255);
	}
}
