/*
 * Builds .xlsx workbooks with Apache POI from ExcelSheet objects and either writes them to a file
 * or returns their bytes. Both entry points create an XSSFWorkbook, fill it through fullWorkbook,
 * then fullSheet, then fullRow, and write it out. Each ExcelSheet becomes one sheet, with its
 * header rows first and its content rows after, and every cell is set as a string. toFile rethrows
 * write failures, while toByteArray logs them and returns an empty array.
 */
package org.renmeto.fortify.util.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.renmeto.bedrock.base.ExcelSheet;

/**
 * Excel 工具类
 *
 */
public class ExcelUtils {
    private static final Logger log = LoggerFactory.getLogger(ExcelUtils.class);

    private ExcelUtils() {
    }

    /**
     * 将Excel数据写入指定路径的文件
     *
     * @param path        文件路径
     * @param excelSheets Excel工作表数据
     */
    public static void toFile(String path, ExcelSheet... excelSheets) {
        // An empty path or null sheets are only logged. Failures while writing are logged and
        // thrown, so callers can tell that the file was not written.
        if (path == null || path.trim().isEmpty()) {
            log.warn("文件路径为空或null，无法写入文件");
            return;
        }

        if (excelSheets == null) {
            log.warn("Excel工作表数据为null，无法写入文件");
            return;
        }

        // 确保目录存在
        try {
            // Problems creating the directory are only logged; if the directory is still missing,
            // opening the stream below throws FileNotFoundException.
            File file = new File(path);
            File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                // 只在不存在时创建目录
                boolean created = parentDir.mkdirs();
                if (!created) {
                    log.warn("无法创建父目录: {}", parentDir.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            log.warn("检查或创建目录时发生异常: {}", path, e);
        }

        // The file is created or truncated as soon as the stream opens, so a failure while filling
        // can leave an empty or partial file; both resources are closed in every case.
        try (Workbook workbook = new XSSFWorkbook();
             FileOutputStream out = new FileOutputStream(path)) {

            fullWorkbook(workbook, excelSheets);
            workbook.write(out);
            out.flush();
            log.debug("成功将Excel数据写入文件: {}", path);

        } catch (FileNotFoundException e) {
            log.error("文件路径无效或无权限访问: {}", path, e);
            throw new UncheckedIOException(e);
        } catch (IOException e) {
            log.error("写入Excel文件失败，路径: {}", path, e);
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            log.error("处理Excel数据时发生未知错误，路径: {}", path, e);
            // Runtime exceptions, such as a NullPointerException from a null sheet in the array,
            // are rethrown as they are.
            throw e;
        }
    }

    /**
     * 将Excel数据转换为字节数组
     *
     * @param excelSheets Excel工作表数据
     * @return 转换后的字节数组
     */
    public static byte[] toByteArray(ExcelSheet... excelSheets) {
        // Unlike toFile, this method never throws, so an error and null input both give a
        // zero-length array.
        if (excelSheets == null) {
            log.warn("Excel工作表数据为null，返回空字节数组");
            return new byte[0];
        }

        try (Workbook workbook = new XSSFWorkbook();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {

            fullWorkbook(workbook, excelSheets);
            workbook.write(out);

            log.debug("成功将Excel数据转换为字节数组，大小: {} 字节", out.size());
            return out.toByteArray();

        } catch (IOException e) {
            log.error("转换Excel数据为字节数组失败", e);
        } catch (Exception e) {
            log.error("处理Excel数据时发生未知错误", e);
        }

        // 返回空字节数组避免返回null
        return new byte[0];
    }

    /**
     * 填充工作簿
     *
     * @param workbook    工作簿
     * @param excelSheets Excel工作表数据
     */
    public static void fullWorkbook(Workbook workbook, ExcelSheet... excelSheets) {
        // Sheets are added in array order; POI rejects a sheet name that the workbook already
        // contains.
        for (ExcelSheet excelSheet : excelSheets) {
            // 创建新的表单
            Sheet sheet = workbook.createSheet(excelSheet.getName());

            // 准备表单数据：表头在前，内容在后
            List<List<String>> fillers = Stream.of(excelSheet.getHeaders(), excelSheet.getContents())
                    .reduce(new ArrayList<>(),
                            (acc, next) -> {
                                // The seed is a fresh list, so the sheet's own header and content
                                // lists are not changed; a null header or content list makes
                                // addAll throw.
                                acc.addAll(next);
                                return acc;
                            });

            // 填充表单
            fullSheet(sheet, fillers);
        }
    }

    /**
     * 填充Sheet表数据
     *
     * @param sheet   Excel Sheet页
     * @param fillers 包含表头、表数据
     */
    public static void fullSheet(Sheet sheet, List<List<String>> fillers) {
        // Each row index equals the list position, so one header row and three content rows occupy
        // rows 0 to 3 with no gaps.
        for (int i = 0; i < fillers.size(); i++) {
            // 创建新的行
            Row row = sheet.createRow(i);

            // 填充行数据
            fullRow(row, fillers.get(i));
        }
    }

    /**
     * 填充行数据
     *
     * @param row    行
     * @param filler 行数据
     */
    public static void fullRow(Row row, List<String> filler) {
        // Each value is written as a text cell, so 42 is stored as a string, not as a number.
        for (int j = 0; j < filler.size(); j++) {
            // 创建新的单元格
            Cell cell = row.createCell(j);

            // 设置单元格内容
            cell.setCellValue(filler.get(j));
        }
    }
}
