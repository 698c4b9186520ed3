package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Stand-in for the wallpaper server, which can't be had: a small HTTP server over a folder of
 * images with one sub-folder per list (latest_wallpapers, top_wallpapers, top_view_wallpapers
 * and the category paths such as 3d-desktop-wallpapers). It answers
 * list/&lt;list&gt;/&lt;n&gt; with the list's image count and the addresses of data pages 3n..3n+2,
 * page/&lt;list&gt;/&lt;d&gt; with a line "thumb big" for each of its 36 images,
 * thumb/&lt;name&gt; with a scaled JPEG of the image and big/&lt;name&gt; with the image itself.
 * Run: java server.WallpaperServer &lt;port&gt; &lt;folder&gt;.
 */
public class WallpaperServer {
	static final int PAGE_SIZE = 36;
	static final int PAGES_PER_LIST = 3;
	static final int THUMB_WIDTH = 120;

	final File folder;
	final HttpServer http;

	public WallpaperServer(int port, File folder) throws IOException {
		this.folder = folder;
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::handle);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	File[] images(String list) {
		File[] files = new File(folder, list).listFiles(File::isFile);
		if (files != null) {
			Arrays.sort(files);
		}
		return files;
	}

	File find(String name) {
		File[] lists = folder.listFiles(File::isDirectory);
		for (File list : lists == null ? new File[0] : lists) {
			File file = new File(list, name);
			if (file.isFile()) {
				return file;
			}
		}
		return null;
	}

	byte[] answer(String[] path) throws IOException {
		if (path.length == 3 && path[0].equals("list")) {
			File[] files = images(path[1]);
			if (files == null) {
				return null;
			}
			StringBuilder text = new StringBuilder().append(files.length);
			int first = Integer.parseInt(path[2]) * PAGES_PER_LIST;
			for (int d = first; d < first + PAGES_PER_LIST && d * PAGE_SIZE < files.length; d++) {
				text.append("\npage/").append(path[1]).append('/').append(d);
			}
			return text.toString().getBytes(StandardCharsets.UTF_8);
		}
		if (path.length == 3 && path[0].equals("page")) {
			File[] files = images(path[1]);
			int first = Integer.parseInt(path[2]) * PAGE_SIZE;
			if (files == null || first < 0 || first >= files.length) {
				return null;
			}
			StringBuilder text = new StringBuilder();
			for (int i = first; i < Math.min(first + PAGE_SIZE, files.length); i++) {
				String name = files[i].getName();
				text.append("thumb/").append(name).append(" big/").append(name).append('\n');
			}
			return text.toString().getBytes(StandardCharsets.UTF_8);
		}
		File file = path.length == 2 ? find(path[1]) : null;
		if (file == null) {
			return null;
		}
		if (path[0].equals("big")) {
			return Files.readAllBytes(file.toPath());
		}
		if (!path[0].equals("thumb")) {
			return null;
		}
		BufferedImage image = ImageIO.read(file);
		int height = image.getHeight() * THUMB_WIDTH / image.getWidth();
		BufferedImage thumb = new BufferedImage(THUMB_WIDTH, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.drawImage(image, 0, 0, THUMB_WIDTH, height, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		return out.toByteArray();
	}

	void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		try {
			body = answer(exchange.getRequestURI().getPath().substring(1).split("/"));
		} catch (RuntimeException e) {
			body = null;
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		new WallpaperServer(Integer.parseInt(args[0]), new File(args[1])).start();
	}
}
