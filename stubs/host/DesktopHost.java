// Stand-in for the drawing pad's desktop host, a program that commands another machine and can't
// be had here. It listens on this machine: on port 11000 it prints each line the app sends and keeps
// the strokes; on port 11001 it answers each mirror request (<MIR>) with a PNG of a white picture on
// which the strokes received so far are drawn as polylines. After <EOF> or a disconnect it accepts
// the next pair of connections. Start: java stubs/host/DesktopHost.java
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import javax.imageio.ImageIO;

public class DesktopHost {

    static final int WIDTH = 1024;
    static final int HEIGHT = 768;

    static final List<int[]> strokes = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        try (ServerSocket sendPort = new ServerSocket(11000);
             ServerSocket receivePort = new ServerSocket(11001)) {
            System.out.println("Desktop host stand-in listening on 11000 and 11001");
            while (true) {
                try (Socket lines = sendPort.accept(); Socket images = receivePort.accept()) {
                    System.out.println("Connected: " + lines.getInetAddress().getHostAddress());
                    session(lines, images);
                } catch (IOException | InterruptedException e) {
                    System.out.println("Session ended: " + e);
                }
            }
        }
    }

    static void session(Socket lines, Socket images) throws IOException, InterruptedException {
        BlockingQueue<Boolean> requests = new LinkedBlockingQueue<>();
        Thread sender = new Thread(() -> {
            try {
                OutputStream out = images.getOutputStream();
                while (requests.take()) {
                    out.write(picture());
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                System.out.println("Image connection ended: " + e);
            }
        });
        sender.start();
        BufferedReader in = new BufferedReader(
                new InputStreamReader(lines.getInputStream(), StandardCharsets.US_ASCII));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println(line);
            if (line.equals("<MIR>")) {
                requests.add(true);
            }
            if (line.equals("<EOF>")) {
                break;
            }
            if (line.startsWith("-1 -1 ")) {
                addStroke(line.substring(6).trim().split(" +"));
            }
        }
        requests.add(false);
        sender.join(2000);
        System.out.println("Disconnected");
    }

    static void addStroke(String[] numbers) {
        int[] points = new int[numbers.length / 2 * 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = Integer.parseInt(numbers[i]);
        }
        synchronized (strokes) {
            strokes.add(points);
        }
    }

    static byte[] picture() throws IOException {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(3));
        synchronized (strokes) {
            for (int[] points : strokes) {
                int n = points.length / 2;
                int[] xs = new int[n];
                int[] ys = new int[n];
                for (int i = 0; i < n; i++) {
                    xs[i] = points[2 * i];
                    ys[i] = points[2 * i + 1];
                }
                g.drawPolyline(xs, ys, n);
            }
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
