package org.renmeto.fortify.util.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renmeto.bedrock.base.ExcelSheet;

/**
 * ExcelUtils 测试
 *
 */
class ExcelUtilsTest {

    private static ExcelSheet sheet(String name, List<List<String>> headers, List<List<String>> contents) {
        ExcelSheet sheet = new ExcelSheet();
        sheet.setName(name);
        sheet.setHeaders(headers);
        sheet.setContents(contents);
        return sheet;
    }

    private static List<List<String>> rows(Workbook workbook, String name) {
        List<List<String>> rows = new ArrayList<>();
        for (Row row : workbook.getSheet(name)) {
            List<String> cells = new ArrayList<>();
            row.forEach(cell -> cells.add(cell.getStringCellValue()));
            rows.add(cells);
        }
        return rows;
    }

    @Test
    void toByteArrayWritesHeadersThenContents() throws Exception {
        byte[] bytes = ExcelUtils.toByteArray(
                sheet("users", Collections.singletonList(Arrays.asList("id", "name")),
                        Arrays.asList(Arrays.asList("1", "a"), Arrays.asList("2", "b"))),
                sheet("empty", Collections.singletonList(Collections.singletonList("only")), new ArrayList<>()));
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            assertEquals(2, workbook.getNumberOfSheets());
            assertEquals(Arrays.asList(Arrays.asList("id", "name"), Arrays.asList("1", "a"), Arrays.asList("2", "b")),
                    rows(workbook, "users"));
            assertEquals(Collections.singletonList(Collections.singletonList("only")), rows(workbook, "empty"));
        }
        assertArrayEquals(new byte[0], ExcelUtils.toByteArray((ExcelSheet[]) null));
    }

    @Test
    void toFileCreatesMissingFolderAndThrowsOnFailure(@TempDir Path dir) throws Exception {
        File file = dir.resolve("new/dir/out.xlsx").toFile();
        ExcelUtils.toFile(file.getPath(), sheet("s", Collections.singletonList(Collections.singletonList("h")),
                Collections.singletonList(Collections.singletonList("v"))));
        try (InputStream in = new FileInputStream(file); Workbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheet("s");
            assertEquals("v", sheet.getRow(1).getCell(0).getStringCellValue());
        }

        // 空白路径不写文件
        ExcelUtils.toFile(" ", sheet("s", new ArrayList<>(), new ArrayList<>()));
        assertFalse(new File(" ").exists());

        // 写入失败时抛出异常：路径是目录、工作表重名
        ExcelSheet s = sheet("s", new ArrayList<>(), new ArrayList<>());
        assertThrows(UncheckedIOException.class, () -> ExcelUtils.toFile(dir.toString(), s));
        assertThrows(IllegalArgumentException.class, () -> ExcelUtils.toFile(dir.resolve("dup.xlsx").toString(), s, s));
    }
}
