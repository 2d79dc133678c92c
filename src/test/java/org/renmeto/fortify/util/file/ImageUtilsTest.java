package org.renmeto.fortify.util.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ImageUtils 测试
 *
 */
class ImageUtilsTest {

    @TempDir
    Path dir;

    private static byte[] image(int width, int height, String format) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xFF0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static BufferedImage read(byte[] bytes) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        assertNotNull(image);
        return image;
    }

    private static void assertSize(int width, int height, byte[] bytes) throws Exception {
        BufferedImage image = read(bytes);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    private static String format(byte[] bytes) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            ImageReader reader = ImageIO.getImageReaders(in).next();
            return reader.getFormatName().toLowerCase();
        }
    }

    @Test
    void fileAndBytesRoundTrip() throws Exception {
        byte[] png = image(40, 30, "png");
        String path = dir.resolve("sub/a.png").toString();
        ImageUtils.binaryToImage(png, path);
        assertArrayEquals(png, Files.readAllBytes(dir.resolve("sub/a.png")));
        assertArrayEquals(png, ImageUtils.imageToBinary(path));
        // 覆盖更大的已有文件时不留旧文件的尾部
        byte[] small = image(4, 3, "png");
        ImageUtils.binaryToImage(small, path);
        assertArrayEquals(small, Files.readAllBytes(dir.resolve("sub/a.png")));

        assertArrayEquals(new byte[0], ImageUtils.imageToBinary(dir.resolve("missing.png").toString()));
        ImageUtils.binaryToImage(new byte[0], dir.resolve("empty.png").toString());
        assertFalse(dir.resolve("empty.png").toFile().exists());
    }

    @Test
    void concurrentReadsKeepTheirOwnBytes() throws Exception {
        byte[] a = new byte[1 << 22];
        byte[] b = new byte[1 << 22];
        Arrays.fill(a, (byte) 1);
        Arrays.fill(b, (byte) 2);
        Files.write(dir.resolve("a.bin"), a);
        Files.write(dir.resolve("b.bin"), b);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            for (int i = 0; i < 5; i++) {
                Future<byte[]> readA = pool.submit(() -> ImageUtils.imageToBinary(dir.resolve("a.bin").toString()));
                Future<byte[]> readB = pool.submit(() -> ImageUtils.imageToBinary(dir.resolve("b.bin").toString()));
                assertArrayEquals(a, readA.get());
                assertArrayEquals(b, readB.get());
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void lossyFileAndBytesKeepSize() throws Exception {
        String jpg = dir.resolve("out/b.jpg").toString();
        ImageUtils.binaryToImageLoss(image(40, 30, "png"), jpg);
        assertEquals("jpeg", format(Files.readAllBytes(new File(jpg).toPath())));
        byte[] bytes = ImageUtils.imageToBinaryLoss(jpg);
        assertSize(40, 30, bytes);
        assertEquals("jpeg", format(bytes));

        assertArrayEquals(new byte[0], ImageUtils.imageToBinaryLoss(dir.resolve("missing.jpg").toString()));
        ImageUtils.binaryToImageLoss(new byte[0], dir.resolve("empty.jpg").toString());
        assertFalse(dir.resolve("empty.jpg").toFile().exists());
    }

    @Test
    void formatNameTakesLastExtension() {
        assertEquals("png", ImageUtils.formatName("a.png"));
        assertEquals("gz", ImageUtils.formatName("a.tar.gz"));
        assertEquals("", ImageUtils.formatName("a."));
        assertEquals("", ImageUtils.formatName("noext"));
    }

    @Test
    void compressesByScaleQualitySizeAndFormat() throws Exception {
        byte[] jpg = image(800, 600, "jpg");
        assertSize(400, 300, ImageUtils.compressPicByScale(jpg, 0.5));
        byte[] lowQuality = ImageUtils.compressPicByScale(jpg, 0.5F);
        assertSize(800, 600, lowQuality);
        assertTrue(lowQuality.length < ImageUtils.compressPicByScale(jpg, 1.0).length);
        byte[] fitted = ImageUtils.compressPicByScale(jpg, 400, 400);
        assertSize(400, 300, fitted);
        assertEquals("jpeg", format(fitted));

        byte[] png = image(800, 600, "png");
        byte[] converted = ImageUtils.compressPicByScale(png, 400, 400, 0.8F, "jpeg");
        assertSize(400, 300, converted);
        assertEquals("jpeg", format(converted));
        converted = ImageUtils.compressPicByScale(png, 0.25, 1F, "jpeg");
        assertSize(200, 150, converted);
        assertEquals("jpeg", format(converted));
    }

    @Test
    void readsImageFromUrl() throws Exception {
        byte[] png = image(20, 10, "png");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        // 只发出响应头和 1 字节，之后停住，直到测试结束
        CountDownLatch release = new CountDownLatch(1);
        server.createContext("/stall.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png, 0, 1);
            exchange.getResponseBody().flush();
            try {
                release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            assertArrayEquals(png, ImageUtils.imageUrLToBinary(base + "/a.png"));
            assertArrayEquals(png, ImageUtils.imageUrLToBinary2(base + "/a.png"));
            assertArrayEquals(new byte[0], ImageUtils.imageUrLToBinary(base + "/missing.png"));
            assertArrayEquals(new byte[0], ImageUtils.imageUrLToBinary2(base + "/missing.png"));
            assertArrayEquals(new byte[0], ImageUtils.imageUrLToBinary(""));
            assertArrayEquals(new byte[0], ImageUtils.imageUrLToBinary2(""));
            // 有超时限制的读取不会一直等停住的响应
            assertTimeoutPreemptively(Duration.ofSeconds(10),
                    () -> assertArrayEquals(new byte[0], ImageUtils.imageUrLToBinary(base + "/stall.png")));
        } finally {
            release.countDown();
            server.stop(0);
        }
    }
}
