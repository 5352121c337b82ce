/*
 * Stand-in for the hardware and the cloud: one smart switch (device type 0), one IR remote
 * controller (device type 10000) and the cloud server that relays to them, all on UDP
 * 127.0.0.1 port 80 (OrderUnit.DEFAULT_LOCAL_PORT). It keeps their state while it runs.
 *
 * Run:        java stubs/DeviceStandIn.java          (Ctrl-C stops it)
 * From tests: DeviceStandIn d = DeviceStandIn.start(80); ... d.close();
 *
 * Packets are the app's (udpcommunication/NetHead): a 48-byte header (magic 0-8, local ip 24-28,
 * local port 28-30, status 34-36, device type 36-38, msg type 38-40, mac 42-48) and a payload.
 * Answers:
 *   0600 LAN scan: each device answers; payload name 63 bytes (GB2312) | lock 1 | password 4.
 *   6400 login (payload = password): a new session magic in the reply header; status -1 for a
 *        wrong password to a locked device. Switch: status 4 | timer 68 | name 63 | lock 1.
 *        Remote: temperature in whole degrees, 4 bytes little-endian, padded to 136 bytes.
 *   Later requests must carry the session magic, else status -2.
 *   6500 switch: same payload as its login; remote: payload = sequence 4 | code, the code is
 *        kept unless the sequence repeats the last one; bare status frame.
 *   6600 switch: payload 01000000 on / 00000000 off, reply status 4 bytes; remote: enter
 *        learning, bare frame with msg type 1002 (ea03); a made-up code is ready 1 s later.
 *   6700 remote: bare frame until the code is ready, then msg type 1003 (eb03) and the code.
 *   6800 timer 68 | name 63 | lock 1, 0800 name 63 | lock 1: stored, bare status frame.
 *   0200 server list: itself (7f000001 5000). 0a00 online check: 01000000 for its devices.
 * Wi-Fi configuration hook (for stubs/BLNetworkUnit.c): the ASCII datagram
 *   "BLCONFIG\n<ssid>\n<password>" is answered with "BLCONFIG-ACK\n<ssid>" to the sender, and
 *   the SSID and password are kept (wifiSsid, wifiPassword).
 */
package stubs;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class DeviceStandIn implements AutoCloseable {

	/** One device and its state. */
	public static class Device {
		public final String mac;
		public final int type;
		public String name;
		public String lock = "00";
		public String password = "31323334";
		public String magic = "0000000000000000";
		public String switchStatus = "00000000";
		public String timer = "01000000" + "0000001e3e1e3e00".repeat(8);
		public int temperature = 26;
		public long codeReadyAt;
		public String code;
		public String sentCode;
		public String lastSequence;

		Device(String mac, int type, String name) {
			this.mac = mac;
			this.type = type;
			this.name = name;
		}
	}

	public final Device switchDevice = new Device("a0b1c2000001", 0, "Desk lamp");
	public final Device remoteDevice = new Device("a0b1c2000002", 10000, "Living room");
	public volatile String wifiSsid;
	public volatile String wifiPassword;

	private final DatagramSocket socket;
	private final SecureRandom random = new SecureRandom();

	private DeviceStandIn(int port) throws SocketException {
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "DeviceStandIn");
		thread.setDaemon(true);
		thread.start();
	}

	public static DeviceStandIn start(int port) throws SocketException {
		return new DeviceStandIn(port);
	}

	@Override
	public void close() {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		start(80);
		System.out.println("DeviceStandIn on udp 127.0.0.1:80 (switch a0b1c2000001, remote a0b1c2000002)");
		Thread.currentThread().join();
	}

	private void serve() {
		byte[] buff = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buff, buff.length);
			try {
				socket.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
				if (text.startsWith("BLCONFIG\n")) {
					String[] parts = text.split("\n", 3);
					wifiSsid = parts.length > 1 ? parts[1] : "";
					wifiPassword = parts.length > 2 ? parts[2] : "";
					reply(packet, ("BLCONFIG-ACK\n" + wifiSsid).getBytes(StandardCharsets.ISO_8859_1));
					continue;
				}
				StringBuilder hex = new StringBuilder();
				for (int i = 0; i < packet.getLength(); i++) {
					hex.append(String.format("%02x", packet.getData()[i] & 0xff));
				}
				if (hex.length() >= 96) {
					synchronized (this) {
						answer(packet, hex.toString());
					}
				}
			} catch (Exception e) {
				if (!socket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private void answer(DatagramPacket packet, String req) throws Exception {
		String msgType = req.substring(76, 80);
		String payload = req.substring(96);
		if (msgType.equals("0600")) {
			for (Device d : new Device[] { switchDevice, remoteDevice }) {
				reply(packet, frame(d, 0, msgType) + name(d.name) + d.lock + d.password);
			}
			return;
		}
		if (msgType.equals("0200")) {
			reply(packet, frame(null, 0, msgType) + "7f000001" + "5000");
			return;
		}
		Device d = req.substring(84, 96).equals(switchDevice.mac) ? switchDevice
				: req.substring(84, 96).equals(remoteDevice.mac) ? remoteDevice : null;
		if (msgType.equals("0a00")) {
			reply(packet, frame(d, 0, msgType) + (d != null ? "01000000" : "00000000"));
			return;
		}
		if (d == null) {
			reply(packet, frame(null, -3, msgType));
			return;
		}
		if (msgType.equals("6400")) {
			if (d.lock.equals("01") && !payload.equals(d.password)) {
				reply(packet, frame(d, -1, msgType));
				return;
			}
			byte[] magic = new byte[8];
			random.nextBytes(magic);
			StringBuilder m = new StringBuilder();
			for (byte b : magic) {
				m.append(String.format("%02x", b & 0xff));
			}
			d.magic = m.toString();
			reply(packet, frame(d, 0, msgType) + state(d));
			return;
		}
		if (!req.substring(0, 16).equals(d.magic)) {
			reply(packet, frame(d, -2, msgType));
			return;
		}
		switch (msgType) {
		case "6500":
			if (d.type == 0) {
				reply(packet, frame(d, 0, msgType) + state(d));
			} else {
				if (!payload.substring(0, 8).equals(d.lastSequence)) {
					d.lastSequence = payload.substring(0, 8);
					d.sentCode = payload.substring(8);
				}
				reply(packet, frame(d, 0, msgType));
			}
			break;
		case "6600":
			if (d.type == 0) {
				d.switchStatus = payload.substring(0, 8);
				reply(packet, frame(d, 0, msgType) + d.switchStatus);
			} else {
				d.code = null;
				d.codeReadyAt = System.currentTimeMillis() + 1000;
				reply(packet, frame(d, 0, "ea03"));
			}
			break;
		case "6700":
			if (d.codeReadyAt != 0 && System.currentTimeMillis() >= d.codeReadyAt) {
				byte[] code = new byte[16];
				random.nextBytes(code);
				StringBuilder c = new StringBuilder("2600");
				for (byte b : code) {
					c.append(String.format("%02x", b & 0xff));
				}
				d.code = c.toString();
				d.codeReadyAt = 0;
				reply(packet, frame(d, 0, "eb03") + d.code);
			} else {
				reply(packet, frame(d, 0, msgType));
			}
			break;
		case "6800":
			d.timer = payload.substring(0, 136);
			d.name = decode(payload.substring(136, 262));
			d.lock = payload.substring(262, 264);
			reply(packet, frame(d, 0, msgType));
			break;
		case "0800":
			d.name = decode(payload.substring(0, 126));
			d.lock = payload.substring(126, 128);
			reply(packet, frame(d, 0, msgType));
			break;
		default:
			reply(packet, frame(d, -4, msgType));
		}
	}

	/** Login/status payload: switch status | timer | name | lock, or the remote's temperature. */
	private String state(Device d) throws UnsupportedEncodingException {
		if (d.type == 0) {
			return d.switchStatus + d.timer + name(d.name) + d.lock;
		}
		return pad(le(d.temperature, 4), 136);
	}

	/** Reply header: the device's magic, 127.0.0.1:80, status, type, msg type and mac. */
	private String frame(Device d, int status, String msgType) {
		return (d != null ? d.magic : "0000000000000000") + "0".repeat(32) + "7f000001" + "5000" + "0000" + "0000"
				+ le(status & 0xffff, 2) + le(d != null ? d.type : 0, 2) + msgType + "0000"
				+ (d != null ? d.mac : "000000000000");
	}

	private void reply(DatagramPacket to, String hex) throws Exception {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		reply(to, b);
	}

	private void reply(DatagramPacket to, byte[] b) throws Exception {
		socket.send(new DatagramPacket(b, b.length, to.getSocketAddress()));
	}

	private static String le(int value, int bytes) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			s.append(String.format("%02x", (value >> (8 * i)) & 0xff));
		}
		return s.toString();
	}

	private static String pad(String hex, int bytes) {
		return hex + "0".repeat(bytes * 2 - hex.length());
	}

	private static String name(String name) throws UnsupportedEncodingException {
		StringBuilder s = new StringBuilder();
		for (byte b : name.getBytes("GB2312")) {
			s.append(String.format("%02x", b & 0xff));
		}
		return pad(s.toString(), 63);
	}

	private static String decode(String hex) throws UnsupportedEncodingException {
		int n = 0;
		while (n * 2 < hex.length() && !hex.startsWith("00", n * 2)) {
			n++;
		}
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return new String(b, "GB2312");
	}
}
