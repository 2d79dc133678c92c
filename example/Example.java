import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.renmeto.bedrock.base.ExcelSheet;
import org.renmeto.fortify.ddns.AliyunDdnsUtils;
import org.renmeto.fortify.ddns.aliyun.AliyunDdnsConfig;
import org.renmeto.fortify.ddns.aliyun.Record;
import org.renmeto.fortify.util.JSONUtils;
import org.renmeto.fortify.util.file.ExcelUtils;
import org.renmeto.fortify.util.file.ImageUtils;

/**
 * 示例：依次使用四个工具类
 * 参数：阿里云 DNS API 地址，如 localhost:8443
 *
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // DDNS：读取 A 记录，把第一条改为新的 IP 后再读回
        AliyunDdnsConfig config = new AliyunDdnsConfig();
        config.setAccessKeyId("example-key-id");
        config.setAccessKeySecret("example-key-secret");
        config.setEndpoint(args[0]);
        List<Record> records = AliyunDdnsUtils.readDomainRecords(config, "example.com", "A");
        Record record = records.get(0);
        System.out.println("read: " + record.getRR() + " " + record.getType() + " " + record.getValue());

        // JSON：把 JSON 字符串合并到已有的记录上
        JSONUtils.jsonToObj("{\"value\":\"10.0.0.1\"}", record);
        AliyunDdnsUtils.updateDomainRecord(config, record);
        System.out.println("updated: " + JSONUtils.objToJson(AliyunDdnsUtils.readDomainRecords(config, "example.com", "A").get(0)));

        // Excel：写一个小的 .xlsx
        ExcelSheet sheet = new ExcelSheet();
        sheet.setName("records");
        sheet.setHeaders(Collections.singletonList(Arrays.asList("RR", "Type", "Value")));
        sheet.setContents(Collections.singletonList(Arrays.asList(record.getRR(), record.getType(), record.getValue())));
        ExcelUtils.toFile("target/example.xlsx", sheet);
        System.out.println("excel: target/example.xlsx");

        // 图片：把 800x600 的图片压缩一半
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", out);
        byte[] compressed = ImageUtils.compressPicByScale(out.toByteArray(), 0.5);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(compressed));
        System.out.println("image: " + out.size() + " bytes 800x600 -> " + compressed.length + " bytes "
                + image.getWidth() + "x" + image.getHeight());
    }
}
