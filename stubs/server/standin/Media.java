/*
 * Part of the server stand-in (stands in for the app's server and for Amazon S3, which can't be
 * had): the sticker catalog and its pictures and sounds, uploads (S3 PUTs to the handshake's
 * buckets, uploadPhoto, uploadAudio, profile and room photos) and the reads that serve them back
 * (photo.php with its thumbnails, audio.php, profile/mypic.php, chats/photo.php).
 */
package standin;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

final class Media {

	private Media() {
	}

	/** The picture the handshake names for anonymous users. */
	static final String ANONYMOUS_PHOTO = "anonymous";

	/** The catalog: category name, then its stickers (the names the app itself uses). Category 0 is the composer's. */
	private static final String[][] CATALOG = {
			{"Girl", "girl1_cheeky", "girl1_fingers_crossed", "girl1_laugh", "girl1_sad", "girl1_star", "girl1_cool",
					"girl1_like", "girl1_blushing", "girl1_in_love", "girl1_wait", "girl1_wondering", "girl17-01"},
			{"Cats", "Cat3", "Cat8", "Cat10", "Cat12", "Cat17", "Cat18", "Cat23", "Cat31"},
			{"Dogs", "Dog5", "Dog8", "Dog10", "Dog13", "Dog15", "Dog18", "Dog24"},
			{"Pandas", "panda1", "panda5", "panda6", "panda7", "panda11", "panda13", "panda14"},
			{"Sheep", "sheep3", "sheep5", "sheep6", "sheep7", "sheep11", "sheep13", "sheep15"},
			{"Words", "okay", "no", "lol", "oh_realy", "love_you", "rabbit", "Love7-01", "Love16-01",
					"thumbs_up4_icon", "follow_now_3", "auto_reply_sticker", "teammsg_invite", "x"}};

	static void register(Map<String, StandIn.Handler> routes) {
		routes.put("getStickers.php", Media::stickers);
		routes.put("getStickerResponsds.php", Media::stickerResponds);
		routes.put("uploadPhoto.php", Media::uploadPhoto);
		routes.put("uploadAudio.php", Media::uploadAudio);
		routes.put("profile/updatePhoto.php", (c, s) -> updatePhoto(c, s, false));
		routes.put("chats/updateChatPhoto.php", (c, s) -> updatePhoto(c, s, true));
		routes.put("photo.php", Media::photo);
		routes.put("audio.php", Media::audio);
		routes.put("profile/mypic.php", (c, s) -> stored(c, s.files.get("profile/" + c.get("profile"))));
		routes.put("chats/photo.php", (c, s) -> stored(c, s.files.get("room/" + c.get("profile"))));
	}

	/** Fills the sticker catalog and opens the handshake's buckets; the catalog's media are made on first read. */
	static void seed(State s) {
		int stickerId = 1;
		for (int i = 0; i < CATALOG.length; i++) {
			State.StickerCategory cat = new State.StickerCategory();
			cat.id = i;
			cat.position = i;
			cat.name = CATALOG[i][0];
			cat.storeString = "stickers_" + CATALOG[i][0].toLowerCase();
			cat.defaultPhoto = "_sticker_" + CATALOG[i][1];
			for (int j = 1; j < CATALOG[i].length; j++) {
				State.Sticker st = new State.Sticker();
				st.id = stickerId++;
				st.category = i;
				st.type = 1;
				st.content = "_sticker_" + CATALOG[i][j];
				cat.stickers.add(st);
			}
			for (int j = 0; j < cat.stickers.size(); j++) {
				List<String> replies = new ArrayList<>();
				for (int k = 1; k <= 3; k++)
					replies.add(cat.stickers.get((j + k) % cat.stickers.size()).content);
				s.stickerResponds.put(cat.stickers.get(j).content, replies);
			}
			s.stickerCategories.add(cat);
		}
		for (String bucket : new String[] {Accounts.PUBLIC_BUCKET, Accounts.UPLOAD_BUCKET, Accounts.DOWNLOAD_BUCKET})
			s.buckets.put(bucket, new HashMap<>());
	}

	/** A picture for a name: a gradient and a few circles in colours taken from the name. */
	private static byte[] picture(String name, int size) {
		Random r = new Random(name.hashCode());
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setPaint(new GradientPaint(0, 0, new Color(r.nextInt(0xffffff)), size, size, new Color(r.nextInt(0xffffff))));
		g.fillRect(0, 0, size, size);
		for (int i = 0; i < 6; i++) {
			g.setColor(new Color(r.nextInt(0xffffff)));
			int d = size / 6 + r.nextInt(size / 3);
			g.fillOval(r.nextInt(size - d), r.nextInt(size - d), d, d);
		}
		g.dispose();
		return encode(img, "jpg");
	}

	private static byte[] encode(BufferedImage img, String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, format, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Half a second of a sine tone as 16-bit mono WAV. */
	private static byte[] tone(int hz) {
		int rate = 8000, samples = rate / 2;
		ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
		for (int i = 0; i < samples; i++)
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
		return b.array();
	}

	// ---- stickers

	private static void stickers(Call c, State s) throws IOException {
		List<Object> cats = new ArrayList<>();
		for (State.StickerCategory cat : s.stickerCategories) {
			List<Object> items = new ArrayList<>();
			for (State.Sticker st : cat.stickers)
				items.add(Json.obj("content", st.content, "type", st.type, "id", st.id, "price", st.price,
						"category", st.category, "contentType", "image/jpeg"));
			cats.add(Json.obj("id", cat.id, "position", cat.position, "pixel_size", cat.pixelSize, "name", cat.name,
					"store_string", cat.storeString, "price", 0.0, "default_photo", cat.defaultPhoto,
					"should_purchase", 0, "stickers", items));
		}
		c.data(Json.obj("result", "ok", "stickers", cats));
	}

	private static void stickerResponds(Call c, State s) throws IOException {
		c.data(Json.obj("result", "ok", "responds", s.stickerResponds));
	}

	// ---- uploads

	/**
	 * "Upload to temp": the photo itself went to the upload bucket as name.jpg (or comes here as a
	 * multipart userfile); photo.php serves it from either place.
	 */
	private static void uploadPhoto(Call c, State s) throws IOException {
		String name = c.get("name");
		Call.Part file = c.files.get("userfile");
		if (name == null || name.isEmpty()) {
			c.text(200, "failed: no name");
			return;
		}
		if (file != null)
			s.files.put("photo/" + name, new State.StoredFile(file.bytes, "image/jpeg"));
		else
			s.note("upload_to_temp", c.params);
		c.text(200, "ok");
	}

	/** A voice recording (multipart userfile, WAV); the app checks only the status line "200 OK". */
	private static void uploadAudio(Call c, State s) throws IOException {
		String name = c.get("name");
		Call.Part file = c.files.get("userfile");
		if (name == null || file == null) {
			c.text(400, "failed: no name or file");
			return;
		}
		s.files.put("audio/" + name, new State.StoredFile(file.bytes, "audio/wav"));
		c.text(200, "ok");
	}

	/** A profile photo (userId = the user) or a room photo (userId = the room), multipart userfile. */
	private static void updatePhoto(Call c, State s, boolean room) throws IOException {
		long id = c.num("userId", -1);
		Call.Part file = c.files.get("userfile");
		boolean exists = room ? s.room(id) != null : s.user(id) != null;
		if (!exists || file == null) {
			c.text(200, "failed");
			return;
		}
		s.files.put((room ? "room/" : "profile/") + id, new State.StoredFile(file.bytes, "image/jpeg"));
		if (!room)
			s.user(id).photo = "profile/" + id;
		else
			s.room(id).photo = "room/" + id;
		c.text(200, "ok");
	}

	// ---- reads

	/** n = file id or sticker; png=1&res=N gives an N-pixel PNG thumbnail. */
	private static void photo(Call c, State s) throws IOException {
		String name = c.get("n", "");
		if (!s.files.containsKey("photo/" + name) && (name.equals(ANONYMOUS_PHOTO) || sticker(s, name) != null))
			s.files.put("photo/" + name, new State.StoredFile(picture(name, 280), "image/jpeg"));
		State.StoredFile f = s.files.get("photo/" + name);
		for (String bucket : new String[] {Accounts.UPLOAD_BUCKET, Accounts.PUBLIC_BUCKET, Accounts.DOWNLOAD_BUCKET})
			if (f == null && s.buckets.containsKey(bucket))
				f = s.buckets.get(bucket).get(name + ".jpg");
		if (f != null && c.get("png", "").equals("1"))
			f = thumbnail(f, (int) c.num("res", 140));
		stored(c, f);
	}

	private static State.StoredFile thumbnail(State.StoredFile f, int size) throws IOException {
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(f.bytes));
		if (src == null)
			return f;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, size, size, null);
		g.dispose();
		return new State.StoredFile(encode(img, "png"), "image/png");
	}

	private static void audio(Call c, State s) throws IOException {
		String name = c.get("f", "");
		State.Sticker st = sticker(s, name);
		if (!s.files.containsKey("audio/" + name) && st != null)
			s.files.put("audio/" + name, new State.StoredFile(tone(220 + 40 * (st.id % 12)), "audio/wav"));
		stored(c, s.files.get("audio/" + name));
	}

	private static State.Sticker sticker(State s, String content) {
		for (State.StickerCategory cat : s.stickerCategories)
			for (State.Sticker st : cat.stickers)
				if (st.content.equals(content))
					return st;
		return null;
	}

	/** A stored file, or 404 (the app then shows its placeholder). */
	private static void stored(Call c, State.StoredFile f) throws IOException {
		if (f == null)
			c.text(404, "not found");
		else
			c.send(200, f.contentType, f.bytes);
	}

	// ---- Amazon S3 (the buckets the handshake names, at <bucket>.s3.amazonaws.com)

	/** Set by tests: S3 is out of service and answers every request 503, as it does in an outage. */
	static volatile boolean s3Down;

	/**
	 * Nothing here checks the Authorization signature, unlike S3, which answers 403 when it does
	 * not match. Query parameters such as prefix, max-keys or uploads are ignored as well.
	 */
	static void s3(Call c, State s) throws IOException {
		if (s3Down) {
			s3Error(c, 503, "ServiceUnavailable", c.path);
			return;
		}
		String bucket, key;
		String path = c.path.startsWith("/") ? c.path.substring(1) : c.path;
		if (c.host.equals("s3.amazonaws.com")) {
			int slash = path.indexOf('/');
			bucket = slash < 0 ? path : path.substring(0, slash);
			key = slash < 0 ? "" : path.substring(slash + 1);
		} else {
			bucket = c.host.substring(0, c.host.length() - ".s3.amazonaws.com".length());
			key = path;
		}
		Map<String, State.StoredFile> objects = s.buckets.get(bucket);
		// On a bare bucket path, every method but PUT gets the listing. So DELETE leaves the
		// bucket in place and HEAD gets a body, unlike S3, where DELETE removes an empty bucket.
		if (key.isEmpty()) {
			if (c.method.equals("PUT")) {
				s.buckets.putIfAbsent(bucket, new HashMap<>());
				c.send(200, null, new byte[0]);
			} else if (objects == null) {
				s3Error(c, 404, "NoSuchBucket", bucket);
			} else {
				// Entries carry only Key and Size, in the map's own order. S3 instead lists keys
				// in UTF-8 binary order with LastModified, ETag and StorageClass, and pages after
				// 1000 keys.
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult><Name>")
						.append(bucket).append("</Name>");
				for (Map.Entry<String, State.StoredFile> e : objects.entrySet())
					xml.append("<Contents><Key>").append(Social.esc(e.getKey())).append("</Key><Size>")
							.append(e.getValue().bytes.length).append("</Size></Contents>");
				c.send(200, "application/xml", xml.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		if (objects == null) {
			s3Error(c, 404, "NoSuchBucket", bucket);
			return;
		}
		switch (c.method) {
		case "PUT": {
			byte[] data = isChunked(c) ? unchunk(c.body) : c.body;
			String type = c.header("Content-Type");
			// Only Content-Type is kept and x-amz-meta-* headers are dropped, unlike S3, which
			// stores them and returns them on GET and HEAD.
			objects.put(key, new State.StoredFile(data, type == null ? "application/octet-stream" : type));
			c.exactHeader("ETag", "\"" + md5(data) + "\"");
			c.send(200, null, new byte[0]);
			return;
		}
		case "GET":
		case "HEAD": {
			// Range and If-None-Match are ignored and the whole object is always sent, unlike S3,
			// which answers 206 for a range and 304 for a matching ETag.
			State.StoredFile f = objects.get(key);
			if (f == null) {
				s3Error(c, 404, "NoSuchKey", key);
				return;
			}
			c.exactHeader("ETag", "\"" + md5(f.bytes) + "\"");
			c.send(200, f.contentType, f.bytes);
			return;
		}
		case "DELETE":
			objects.remove(key);
			c.send(204, null, new byte[0]);
			return;
		// POST lands here with 405, unlike S3, which uses POST to start and complete multipart
		// uploads.
		default:
			s3Error(c, 405, "MethodNotAllowed", c.method);
		}
	}

	private static void s3Error(Call c, int status, String code, String resource) throws IOException {
		// Message repeats the code and no RequestId is given, unlike S3, whose error body carries
		// a readable message and a request id.
		c.send(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
				+ "</Code><Message>" + code + "</Message><Resource>" + Social.esc(resource) + "</Resource></Error>")
				.getBytes(StandardCharsets.UTF_8));
	}

	private static boolean isChunked(Call c) {
		String sha = c.header("x-amz-content-sha256");
		String enc = c.header("Content-Encoding");
		return (sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"));
	}

	/** Signed chunks: "<hex size>;chunk-signature=...\r\n<data>\r\n" up to a chunk of size 0. */
	private static byte[] unchunk(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < body.length) {
			int eol = pos;
			while (eol + 1 < body.length && !(body[eol] == '\r' && body[eol + 1] == '\n'))
				eol++;
			String header = new String(body, pos, eol - pos, StandardCharsets.US_ASCII);
			// The chunk-signature after the semicolon is dropped unchecked, unlike S3, which
			// verifies each chunk's signature.
			int size = Integer.parseInt(header.split(";")[0].trim(), 16);
			if (size == 0)
				break;
			out.write(body, eol + 2, size);
			pos = eol + 2 + size + 2;
		}
		return out.toByteArray();
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
