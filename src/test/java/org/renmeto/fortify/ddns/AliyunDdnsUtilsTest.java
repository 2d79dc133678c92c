package org.renmeto.fortify.ddns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renmeto.fortify.ddns.aliyun.AliyunDdnsConfig;
import org.renmeto.fortify.ddns.aliyun.Record;

/**
 * AliyunDdnsUtils 测试，对 stubs/ 中的阿里云 DNS 替身运行
 *
 */
class AliyunDdnsUtilsTest {

    private static Process stub;

    private static AliyunDdnsConfig config;

    @BeforeAll
    static void startStub() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djavax.net.ssl.keyStore=stubs/localhost.p12", "-Djavax.net.ssl.keyStorePassword=changeit",
                "stubs/AliyunDnsStub.java", String.valueOf(port), "stubs/records.txt")
                .redirectErrorStream(true).start();
        // 替身就绪时输出一行
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertNotNull(line, "stub did not start");
        config = new AliyunDdnsConfig();
        config.setAccessKeyId("test-key-id");
        config.setAccessKeySecret("test-key-secret");
        config.setEndpoint("localhost:" + port);
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    private static Record find(String domain, String recordId) throws Exception {
        return AliyunDdnsUtils.readDomainRecords(config, domain, null).stream()
                .filter(r -> recordId.equals(r.getRecordId())).findFirst().orElse(null);
    }

    @Test
    void readsRecordsOfOneTypeOrAll() throws Exception {
        List<Record> a = AliyunDdnsUtils.readDomainRecords(config, "example.com", "A");
        assertEquals(Arrays.asList("www", "@"), a.stream().map(Record::getRR).collect(Collectors.toList()));
        Record www = a.get(0);
        assertEquals("1001", www.getRecordId());
        assertEquals("A", www.getType());
        assertEquals("1.2.3.4", www.getValue());
        assertEquals(600L, www.getTTL());
        assertEquals("default", www.getLine());

        List<Record> all = AliyunDdnsUtils.readDomainRecords(config, "example.com", "");
        assertEquals(Arrays.asList("A", "A", "MX", "AAAA"), all.stream().map(Record::getType).collect(Collectors.toList()));

        // 超过一页（默认 20 条）的记录全部读回
        assertEquals(21, AliyunDdnsUtils.readDomainRecords(config, "example.net", null).size());
    }

    @Test
    void updatesRecordAndAcceptsUnchangedRecord() throws Exception {
        Record record = find("example.com", "1002");
        record.setValue("10.0.0.2");
        record.setTTL(300L);
        assertEquals(record, AliyunDdnsUtils.updateDomainRecord(config, record));
        Record read = find("example.com", "1002");
        assertEquals("10.0.0.2", read.getValue());
        assertEquals(300L, read.getTTL());

        // 记录未变化时服务答 DomainRecordDuplicate，更新仍视为成功
        assertEquals(record, AliyunDdnsUtils.updateDomainRecord(config, record));
    }

    @Test
    void batchCollectsFailuresAndSendsTheRest() throws Exception {
        Record unknown = find("example.org", "2001");
        unknown.setRecordId("9999");
        Record good = find("example.org", "2001");
        good.setValue("5.6.7.9");

        Exception e = assertThrows(Exception.class,
                () -> AliyunDdnsUtils.updateDomainRecordBatch(config, Arrays.asList(unknown, good)));
        assertTrue(e.getMessage().contains("9999"), e.getMessage());
        assertEquals("5.6.7.9", find("example.org", "2001").getValue());
    }
}
