/*
 * Moves image data between URLs, files and byte arrays, and recompresses images in memory. The URL
 * readers and the raw file reader feed their stream into readInputStream, which copies it into a
 * byte array. The "Loss" pair instead decode and re-encode through ImageIO, using a format taken
 * from the path's extension by formatName. The shorter compressPicByScale overloads delegate to
 * fuller ones, which run a Thumbnailator pipeline. Failures are logged, not thrown: readers return
 * an empty array, writers just return, and compressors hand back their input unchanged, while each
 * method releases what it opened through a closeStream overload chosen by the argument's static
 * type.
 */
package org.renmeto.fortify.util.file;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.renmeto.bedrock.constant.Constants;
import org.renmeto.bedrock.util.BaseUtils;

/**
 * @description: 文件转换
 */
public class ImageUtils {

    private static final Logger log = LoggerFactory.getLogger(ImageUtils.class);

    /**
     * 请求方式
     */
    private static final String REQUEST_METHOD = "GET";

    /**
     * 连接超时(毫秒)
     */
    private static final int CONNECT_TIMEOUT = 3000;

    /**
     * Private so that the class, which has only static members, cannot be instantiated.
     */
    private ImageUtils() {

    }

    /**
     * 图片URL转字节数组(有超时限制)
     *
     * @param urlPath 图片URL地址路径
     * @return byte数组
     */
    public static byte[] imageUrLToBinary(final String urlPath) {
        // A null or empty URL returns before any connection is attempted; imageUrLToBinary2 has no
        // such check.
        if (BaseUtils.isEmpty(urlPath)) {
            return Constants.EMPTY_BYTE_ARRAY;
        }
        InputStream input = null;
        // CONNECT_TIMEOUT bounds both connecting and each wait for response data.
        HttpURLConnection httpConn = null;
        final String errorMsg = "图片URL转字符数组";
        try {
            // 创建一个URL对象
            final URL url = new URL(urlPath);
            // 通过URL对象,创建一个HttpURLConnection对象
            httpConn = (HttpURLConnection) url.openConnection();
            // 设置请求方法
            httpConn.setRequestMethod(REQUEST_METHOD);
            // 设置连接超时
            httpConn.setConnectTimeout(CONNECT_TIMEOUT);
            httpConn.setReadTimeout(CONNECT_TIMEOUT);
            input = httpConn.getInputStream();
            // readInputStream leaves the stream open; the finally block below disconnects and then
            // closes it.
            return readInputStream(input);
        } catch (IOException e) {
            log.error(errorMsg, e);
        } finally {
            closeStream(errorMsg, httpConn, input);
        }
        // Reached only after a caught IOException, such as a malformed URL, a timeout or an HTTP
        // error response from getInputStream.
        return Constants.EMPTY_BYTE_ARRAY;
    }

    /**
     * 图片URL转字节数组(无超时限制)
     *
     * @param httpUrl 图片URL地址路径
     * @return byte数组
     */
    public static byte[] imageUrLToBinary2(final String httpUrl) {
        InputStream input = null;
        HttpURLConnection httpConn = null;
        final String errorMsg = "图片URL转字符数组(无超时限制)";
        try {
            final URL url = new URL(httpUrl);
            httpConn = (HttpURLConnection) url.openConnection();
            // No timeouts are set here, so connecting and reading can block for as long as the
            // connection's defaults allow.
            httpConn.connect();
            input = httpConn.getInputStream();
            return readInputStream(input);
        } catch (IOException e) {
            log.error(errorMsg, e);
        } finally {
            closeStream(errorMsg, httpConn, input);
        }
        return Constants.EMPTY_BYTE_ARRAY;
    }

    /**
     * 读取输入流返回字节数组
     *
     * @param stream 文件流(可以是地址转换流,可以是文件本地磁盘流)
     * @param <T>    流参数
     * @return 字节数组
     */
    private static <T> byte[] readInputStream(final T stream) {
        // The parameter is generic so that one method accepts both java.io streams and
        // FileImageInputStream, which is not an InputStream. At most one of the two read loops
        // runs, and a stream of any other type yields a zero-length array.
        InputStream inputStream = null;
        if (stream instanceof InputStream) {
            inputStream = (InputStream) stream;
        }
        FileImageInputStream fileInputStream = null;
        if (stream instanceof FileImageInputStream) {
            fileInputStream = (FileImageInputStream) stream;
        }
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final String errorMsg = "读取输入流返回字节数组";
        try {
            // 每次读取的字节长度,如果为-1,代表全部读取完毕
            int len;
            // 读取缓冲区
            final byte[] buffer = new byte[Constants.MAXIMUM_BYTE_ARRAY.length];
            // read returns how many bytes it actually filled, which can be fewer than the buffer
            // size, so each pass copies only len bytes.
            if (inputStream != null) {
                // 接收地址输入流的数据读取
                while ((len = inputStream.read(buffer)) != -1) {
                    // 将本次读到的数据写入输出流,中间参数代表从buffer的哪个位置开始,len代表写入的长度
                    output.write(buffer, 0, len);
                }
            }
            if (fileInputStream != null) {
                // 接收文件输入流的数据读取
                while ((len = fileInputStream.read(buffer)) != -1) {
                    // 将本次读到的数据写入输出流,中间参数代表从buffer的哪个位置开始,len代表写入的长度
                    output.write(buffer, 0, len);
                }
            }
            // 把输出流转换成二进制的字符数组
            return output.toByteArray();
        } catch (IOException e) {
            log.error(errorMsg, e);
        } finally {
            // Closing a ByteArrayOutputStream has no effect; the caller owns the source stream and
            // closes it.
            closeStream(errorMsg, output);
        }
        // After a read failure the partly filled output is discarded and the shared empty array is
        // returned.
        return Constants.EMPTY_BYTE_ARRAY;
    }

    /**
     * 图片输入文件路径字节数组
     *
     * @param filePath 文件路径
     * @return 字节数组
     */
    public static byte[] imageToBinaryLoss(final String filePath) {
        // Decodes the file to pixels and re-encodes them, so the result is a fresh encoding that
        // can differ from the bytes on disk, and JPEG loses quality on each pass. imageToBinary
        // returns the file's exact bytes instead.
        if (BaseUtils.isEmpty(filePath)) {
            log.warn("文件路径为空或null，无法读取图片文件");
            return Constants.EMPTY_BYTE_ARRAY;
        }
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final String errorMsg = "图片文件转字节数组";
        try {
            // 创建 File 对象
            final File file = new File(filePath);

            // 检查文件是否存在
            if (!file.exists()) {
                log.warn("图片文件不存在: {}", filePath);
                return Constants.EMPTY_BYTE_ARRAY;
            }

            // 检查是否是文件（而不是目录）
            if (!file.isFile()) {
                log.warn("指定路径不是文件: {}", filePath);
                return Constants.EMPTY_BYTE_ARRAY;
            }

            // 读取图片文件
            final BufferedImage buf = ImageIO.read(file);

            // 检查图片是否成功读取
            if (buf == null) {
                log.warn("无法读取图片文件，可能不是有效的图片格式: {}", filePath);
                return Constants.EMPTY_BYTE_ARRAY;
            }

            // formatName(filePath)工具类中获取文件后缀
            String format = formatName(filePath);

            // 如果文件无扩展名，使用默认格式
            if (BaseUtils.isEmpty(format)) {
                format = "jpg"; // 默认使用JPEG格式
                log.debug("文件无扩展名，使用默认格式: {}", format);
            }

            // 写入字节数组输出流
            final boolean success = ImageIO.write(buf, format, buffer);

            // ImageIO.write returns false when no writer handles the format name, for example a
            // file named "a.txt" that still decoded as an image.
            if (!success) {
                log.warn("写入图片数据失败，可能不支持的格式: {}", format);
                return Constants.EMPTY_BYTE_ARRAY;
            }

            log.debug("成功将图片文件转换为字节数组，文件: {}, 大小: {} 字节", filePath, buffer.size());
            return buffer.toByteArray();

        } catch (final IOException e) {
            log.error("读取或转换图片文件失败，路径: {}", filePath, e);
            return Constants.EMPTY_BYTE_ARRAY;
        } catch (final Exception e) {
            log.error("处理图片文件时发生未知错误，路径: {}", filePath, e);
            return Constants.EMPTY_BYTE_ARRAY;
        } finally {
            closeStream(errorMsg, buffer);
        }
    }

    /**
     * 字节数组转图片文件(损失部分画质)
     * 支持常见图片格式: JPEG, PNG, GIF, BMP, WBMP
     *
     * @param bytes 图片字节数组
     * @param outfilePath 输出文件路径
     */
    public static void binaryToImageLoss(byte[] bytes, String outfilePath) {
        if (bytes == null) {
            log.warn("图片字节数组为null，无法写入文件");
            return;
        }

        if (bytes.length == 0) {
            log.warn("图片字节数组为空，无法写入文件");
            return;
        }

        if (BaseUtils.isEmpty(outfilePath)) {
            log.warn("输出文件路径为空或null，无法写入文件");
            return;
        }

        // The bytes are decoded and then re-encoded in the format named by the output path's
        // extension, so PNG bytes given "out.jpg" go through the JPEG writer.
        final ByteArrayInputStream input = new ByteArrayInputStream(bytes);
        final String errorMsg = "将二进制转换为图片(损失部分画质)";
        try {
            // 创建 File 对象
            File file = new File(outfilePath);

            // 检查父目录是否存在，不存在则创建
            File parentDir = file.getParentFile();
            // A failed mkdirs is only logged; the later createNewFile or write then fails with an
            // IOException that is caught below.
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    log.warn("创建目录失败: {}", parentDir.getAbsolutePath());
                } else {
                    log.debug("创建目录成功: {}", parentDir.getAbsolutePath());
                }
            }

            // 创建文件
            if (!file.exists()) {
                // The file is created before the bytes are decoded, so when the path did not
                // already exist, undecodable bytes still leave an empty file there.
                if (!file.createNewFile()) {
                    log.warn("创建文件失败: {}", file.getAbsolutePath());
                } else {
                    log.debug("创建文件成功: {}", file.getAbsolutePath());
                }
            } else {
                log.debug("文件已存在，将覆盖: {}", file.getAbsolutePath());
            }

            // 从ByteArrayInputStream里读取数据
            final BufferedImage buffer = ImageIO.read(input);

            // 检查图片是否成功读取
            if (buffer == null) {
                log.warn("无法读取图片数据，可能不是有效的图片格式");
                return;
            }

            // 写入文件 formatName(outfilePath) 工具类中获取文件后缀
            if (!ImageIO.write(buffer, formatName(outfilePath), file)) {
                // A path with no extension makes formatName return an empty name, which no writer
                // matches, so this branch is taken.
                log.warn("写入图片数据失败，可能不支持的格式: {}", formatName(outfilePath));
                return;
            }
            log.debug("成功将字节数组转换为图片文件，路径: {}", outfilePath);

        } catch (IOException e) {
            log.error("转换图片文件失败，路径: {}", outfilePath, e);
        } catch (Exception e) {
            log.error("处理图片文件时发生未知错误，路径: {}", outfilePath, e);
        } finally {
            closeStream(errorMsg, input);
        }
    }

    /**
     * 根据文件路径获取文件后缀
     *
     * @param filePath 文件路径
     * @return 文件后缀
     */
    public static String formatName(String filePath) {
        // Returns the text after the last dot, with case kept: "photo.JPG" gives "JPG", while
        // "photo" and "photo." both give an empty string.
        if (BaseUtils.isEmpty(filePath)) {
            return "";
        }
        int lastDotIndex = filePath.lastIndexOf(".");
        if (lastDotIndex == -1 || lastDotIndex == filePath.length() - 1) {
            return "";
        }
        // For a leading dot, substring(1) is the same as the general case below, so ".png" gives
        // "png".
        if (lastDotIndex == 0) {
            return filePath.substring(1);
        }
        return filePath.substring(lastDotIndex + 1);
    }

    /**
     * 图片输入文件路径字节数组
     *
     * @param filePath 文件路径
     * @return 字节数组
     */
    public static byte[] imageToBinary(final String filePath) {
        // Copies the file's bytes unchanged, without decoding, so the result matches the disk
        // exactly and a non-image file is returned as well.
        if (BaseUtils.isEmpty(filePath)) {
            log.warn("文件路径为空或null，无法读取图片文件");
            return Constants.EMPTY_BYTE_ARRAY;
        }
        final File file = new File(filePath);
        FileImageInputStream input = null;
        final String errorMsg = "图片文件转字符数组";
        try {
            // 1、判断文件是否存在
            if (!file.exists()) {
                log.warn("图片文件不存在: {}", filePath);
                return Constants.EMPTY_BYTE_ARRAY;
            }
            // 2、判断文件是否是一个文件
            if (!file.isFile()) {
                log.warn("指定路径不是文件: {}", filePath);
                return Constants.EMPTY_BYTE_ARRAY;
            }
            // The finally block closes this stream, because readInputStream leaves it open.
            input = new FileImageInputStream(file);
            return readInputStream(input);
        } catch (IOException e) {
            log.error("读取图片文件失败，路径: {}", filePath, e);
        } catch (final Exception e) {
            log.error("处理图片文件时发生未知错误，路径: {}", filePath, e);
        } finally {
            // FileImageInputStream is an ImageInputStream, so this call resolves to the varargs
            // overload.
            closeStream(errorMsg, input);
        }
        return Constants.EMPTY_BYTE_ARRAY;
    }

    /**
     * 字节数组转图片文件
     *
     * @param bytes 图片字节数组
     * @param outfilePath 输出文件路径
     */
    public static void binaryToImage(final byte[] bytes, final String outfilePath) {
        // Writes the bytes verbatim, with no decoding or format check, unlike binaryToImageLoss.
        if (bytes == null) {
            log.warn("图片字节数组为null，无法写入文件");
            return;
        }
        if (bytes.length == 0) {
            log.warn("图片字节数组为空，无法写入文件");
            return;
        }
        if (BaseUtils.isEmpty(outfilePath)) {
            log.warn("输出文件路径为空或null，无法写入文件");
            return;
        }
        // 1、创建 File 对象
        final File file = new File(outfilePath);
        FileImageOutputStream output = null;
        final String errorMsg = "二进制转图片文件";
        try {
            // 2、检查父目录是否存在，不存在则创建
            final File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                if (parentDir.mkdirs()) {
                    log.debug("创建目录成功: {}", parentDir.getAbsolutePath());
                } else {
                    log.warn("创建目录失败: {}", parentDir.getAbsolutePath());
                }
            }
            // 3、创建文件
            if (!file.exists()) {
                if (file.createNewFile()) {
                    log.debug("创建文件成功: {}", file.getAbsolutePath());
                } else {
                    log.warn("创建文件失败: {}", file.getAbsolutePath());
                }
            } else {
                log.debug("文件已存在，将覆盖: {}", file.getAbsolutePath());
            }
            // 4.1 创建文件字节输出流输入管道
            final RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // Only output is kept for the finally block, so raf is released when output is closed.
            output = new FileImageOutputStream(raf);
            // 清空已有文件，避免留下旧内容的尾部
            raf.setLength(0);
            // 4.2 输出数据
            output.write(bytes, 0, bytes.length);
            // 4.3 刷新流
            output.flush();

            log.debug("成功将字节数组写入图片文件，文件大小: {} 字节，路径: {}", bytes.length, outfilePath);
        } catch (final IOException e) {
            log.error("写入图片文件失败，路径: {}", outfilePath, e);
        } catch (final Exception e) { // 捕获所有其他异常
            log.error("处理图片文件时发生未知错误，路径: {}", outfilePath, e);
        } finally {
            // 确保资源被关闭
            closeStream(errorMsg, output);
        }
    }

    /**
     * 按照比例压缩图片
     *
     * @param imageBytes 源图片
     * @param quality    质量：如0.5表示压缩一半
     * @return 字节数组
     */
    public static byte[] compressPicByScale(final byte[] imageBytes, final float quality) {
        // Scale 1.0 keeps the dimensions, so only the encoder quality changes. An int or float
        // argument picks this float overload over the double one, so compressPicByScale(bytes, 1)
        // sets quality, not scale.
        return compressPicByScale(imageBytes, 1.0, quality);
    }

    /**
     * 按照比例压缩图片
     *
     * @param imageBytes 源图片
     * @param scale      比例：如0.5表示压缩一半
     * @return 字节数组
     */
    public static byte[] compressPicByScale(final byte[] imageBytes, final double scale) {
        // Quality 1.0F asks the encoder for its highest setting. A double argument such as 0.5,
        // not 0.5F, is needed to reach this overload.
        return compressPicByScale(imageBytes, scale, 1.0F);
    }

    /**
     * 按照比例压缩图片
     *
     * @param imageBytes 源图片
     * @param width      最大宽度
     * @param height     最大高度
     * @return 字节数组
     */
    public static byte[] compressPicByScale(final byte[] imageBytes, final int width, final int height) {
        // Width and height form a bounding box and Thumbnailator keeps the aspect ratio, so a
        // 1000x500 image with 200, 200 comes out as 200x100.
        return compressPicByScale(imageBytes, width, height, 1F);
    }

    /**
     * 按照比例压缩图片
     *
     * @param imageBytes 源图片
     * @param scale      比例：如0.5表示压缩一半
     * @param quality    质量：如0.5表示压缩一半
     * @return 字节数组
     */
    public static byte[] compressPicByScale(final byte[] imageBytes, final double scale, final float quality) {
        // A null imageBytes throws NullPointerException here, before the try, so it is not caught.
        final ByteArrayInputStream input = new ByteArrayInputStream(imageBytes);
        // The input length serves only as an initial capacity; the buffer grows if the result is
        // larger.
        final ByteArrayOutputStream output = new ByteArrayOutputStream(imageBytes.length);
        final String errorMsg = "按照比例质量压缩图片";
        try {
            // scale multiplies both sides, so 0.5 turns 800x600 into 400x300. useOriginalFormat
            // re-encodes in the format the input was decoded from.
            Thumbnails.of(input)
                    .scale(scale)
                    .outputQuality(quality)
                    .useOriginalFormat()
                    .toOutputStream(output);
            return output.toByteArray();
        } catch (IOException e) {
            log.error(errorMsg, e);
        } finally {
            closeStream(errorMsg, input, output);
        }
        // After an IOException the original array is returned rather than an empty one. Other
        // exceptions from the builder are not caught and propagate.
        return imageBytes;
    }

    /**
     * 按照比例压缩图片
     *
     * @param imageBytes 源图片
     * @param width      最大宽度
     * @param height     最大高度
     * @param quality    质量：如0.5表示压缩一半
     * @return 字节数组
     */
    public static byte[] compressPicByScale(final byte[] imageBytes, final int width, final int height, final float quality) {
        final ByteArrayInputStream input = new ByteArrayInputStream(imageBytes);
        final ByteArrayOutputStream output = new ByteArrayOutputStream(imageBytes.length);
        final String errorMsg = "按照比例质量压缩图片";
        try {
            // Same flow as the scale version, but the image is fitted inside width by height while
            // keeping its aspect ratio.
            Thumbnails.of(input)
                    .size(width, height)
                    .outputQuality(quality)
                    .useOriginalFormat()
                    .toOutputStream(output);
            return output.toByteArray();
        } catch (IOException e) {
            log.error(errorMsg, e);
        } finally {
            closeStream(errorMsg, input, output);
        }
        // On failure the caller gets its own input array back, so a result identical to the input
        // can mean the compression did not happen.
        return imageBytes;
    }

    /**
     * 按照比例压缩图片
     *
     * @param imageBytes  源图片
     * @param width       最大宽度
     * @param height      最大高度
     * @param quality     质量：如0.5表示压缩一半
     * @param outputImage 图片类型：jpeg、gif、png
     * @return 字节数组
     */
    public static byte[] compressPicByScale(final byte[] imageBytes, final int width, final int height, final float quality, final String outputImage) {
        final ByteArrayInputStream input = new ByteArrayInputStream(imageBytes);
        final ByteArrayOutputStream output = new ByteArrayOutputStream(imageBytes.length);
        final String errorMsg = "按照比例质量格式压缩图片";
        try {
            // outputFormat names the encoder explicitly instead of reusing the input's format, so
            // PNG input with "jpeg" produces JPEG bytes.
            Thumbnails.of(input)
                    .size(width, height)
                    .outputQuality(quality)
                    .outputFormat(outputImage)
                    .toOutputStream(output);
            return output.toByteArray();
        } catch (IOException e) {
            log.error(errorMsg, e);
        } finally {
            closeStream(errorMsg, input, output);
        }
        return imageBytes;
    }

    /**
     * 按照比例压缩图片
     *
     * @param imageBytes  源图片
     * @param scale       比例：如0.5表示压缩一半
     * @param quality     质量：如0.5表示压缩一半
     * @param outputImage 图片类型：jpeg、gif、png
     * @return 字节数组
     */
    public static byte[] compressPicByScale(final byte[] imageBytes, final double scale, final float quality, final String outputImage) {
        final ByteArrayInputStream input = new ByteArrayInputStream(imageBytes);
        final ByteArrayOutputStream output = new ByteArrayOutputStream(imageBytes.length);
        final String errorMsg = "按照比例质量格式压缩图片";
        try {
            // Combines the proportional scale with an explicit output format; for example, scale
            // 0.5 with "png" yields a half-size PNG whatever the input format.
            Thumbnails.of(input)
                    .scale(scale)
                    .outputQuality(quality)
                    .outputFormat(outputImage)
                    .toOutputStream(output);
            return output.toByteArray();
        } catch (IOException e) {
            log.error(errorMsg, e);
        } finally {
            closeStream(errorMsg, input, output);
        }
        return imageBytes;
    }

    /**
     * 关闭流
     *
     * @param errorMsg 日志描述
     * @param httpConn HttpURLConnection
     * @param input    输入流
     */
    private static void closeStream(final String errorMsg, final HttpURLConnection httpConn, final InputStream input) {
        // Disconnects before closing the stream. The null third argument selects the
        // InputStream/OutputStream overload, whose null check skips the output.
        if (httpConn != null) {
            // 销毁此网络连接
            httpConn.disconnect();
        }
        closeStream(errorMsg, input, null);
    }

    /**
     * 关闭流
     *
     * @param errorMsg 日志描述
     * @param input    输入流
     */
    private static void closeStream(final String errorMsg, final InputStream input) {
        // A failed close is logged, not thrown, so the finally blocks that call this never replace
        // the method's result.
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            log.error(errorMsg + " " + "input.close", e);
        }
    }

    /**
     * 关闭流
     *
     * @param errorMsg 日志描述
     * @param output   输出流
     */
    private static void closeStream(final String errorMsg, final OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            log.error(errorMsg + " " + "output.close", e);
        }
    }

    /**
     * 关闭流
     *
     * @param errorMsg 日志描述
     * @param input    输入流
     * @param output   输出流
     */
    private static void closeStream(final String errorMsg, final InputStream input, final OutputStream output) {
        // The input is closed first; a failure there is logged and the output is still closed.
        closeStream(errorMsg, input);
        closeStream(errorMsg, output);
    }

    /**
     * 关闭流
     *
     * @param errorMsg    错误信息
     * @param imageStream 输入流
     */
    private static void closeStream(final String errorMsg, final ImageInputStream... imageStream) {
        // Each stream is closed in its own try, so one failing close does not skip the rest, and
        // nulls are skipped. FileImageOutputStream also lands here, because it is an
        // ImageInputStream.
        for (final ImageInputStream imageInputStream : imageStream) {
            try {
                if (imageInputStream != null) {
                    imageInputStream.close();
                }
            } catch (IOException e) {
                log.error(errorMsg, e);
            }
        }
    }

}
