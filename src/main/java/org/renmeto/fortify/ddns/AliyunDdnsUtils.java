/*
 * Wraps the Alibaba Cloud DNS SDK to read and update domain records for a DDNS setup. Each read or
 * update builds a fresh Client from the config, so nothing is cached between calls.
 * readDomainRecords pages through DescribeDomainRecords and converts each SDK record into the
 * project's Record type with fastjson. updateDomainRecord sends one update and treats a
 * DomainRecordDuplicate error as success. updateDomainRecordBatch calls it for each record,
 * collects the failures and throws one combined exception only after every record has been tried.
 */
package org.renmeto.fortify.ddns;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alidns20150109.Client;
import com.aliyun.alidns20150109.models.DescribeDomainRecordsRequest;
import com.aliyun.alidns20150109.models.DescribeDomainRecordsResponse;
import com.aliyun.alidns20150109.models.UpdateDomainRecordRequest;
import com.aliyun.tea.TeaException;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.renmeto.bedrock.util.BaseUtils;
import org.renmeto.fortify.ddns.aliyun.AliyunDdnsConfig;
import org.renmeto.fortify.ddns.aliyun.Record;

/**
 * 阿里云 DDNS 工具类
 *
 */
public class AliyunDdnsUtils {

    private static final Logger log = LoggerFactory.getLogger(AliyunDdnsUtils.class);

    /**
     * 域名记录重复
     */
    private static final String DOMAIN_RECORD_DUPLICATE = "DomainRecordDuplicate";
    /**
     * 错误信息码
     */
    private static final String CODE = "Code";

    /**
     * Private so the class is used only through its static methods.
     */
    private AliyunDdnsUtils() {

    }

    /**
     * 创建阿里云 DNS 客户端
     *
     * @param accessKeyId     阿里云 AccessKeyId
     * @param accessKeySecret 阿里云 AccessKeySecret
     * @param endpoint        阿里云 DNS API 地址
     * @return 阿里云 DNS 客户端
     */
    public static Client createClient(String accessKeyId, String accessKeySecret, String endpoint) throws Exception {
        Config config = new Config()
                // 您的 AccessKey ID
                .setAccessKeyId(accessKeyId)
                // 您的 AccessKey Secret
                .setAccessKeySecret(accessKeySecret)
                // DNS API 地址
                .setEndpoint(endpoint);
        return new Client(config);
    }

    /**
     * 创建阿里云 DNS 客户端
     *
     * @param aliyunDdnsConfig DNS 配置
     * @return 阿里云 DNS 客户端
     */
    public static Client createClient(AliyunDdnsConfig aliyunDdnsConfig) throws Exception {
        // Same as the three-argument version, with the values read from the config object; a null
        // config throws NullPointerException here.
        Config config = new Config()
                // 您的 AccessKey ID
                .setAccessKeyId(aliyunDdnsConfig.getAccessKeyId())
                // 您的 AccessKey Secret
                .setAccessKeySecret(aliyunDdnsConfig.getAccessKeySecret())
                // DNS API 地址
                .setEndpoint(aliyunDdnsConfig.getEndpoint());
        return new Client(config);
    }

    /**
     * 读取域名记录
     *
     * @param aliyunDdnsConfig DNS 配置
     * @param domainName       域名
     * @param type             记录类型，为空时不过滤
     * @return 域名记录
     */
    public static List<Record> readDomainRecords(AliyunDdnsConfig aliyunDdnsConfig, String domainName, String type) throws Exception {
        // A new client for this call only.
        Client client = AliyunDdnsUtils.createClient(aliyunDdnsConfig);
        DescribeDomainRecordsRequest describeDomainRecordsRequest = new DescribeDomainRecordsRequest()
                // 主域名
                .setDomainName(domainName);
        // A null or empty type leaves the filter unset, so the request carries no type
        // restriction.
        if (BaseUtils.isNotEmpty(type)) {
            describeDomainRecordsRequest.setType(type);
        }

        DescribeDomainRecordsResponse describeDomainRecordsResponse = client.describeDomainRecords(describeDomainRecordsRequest);
        List<Record> recordList = new ArrayList<>();
        // Each SDK record is serialised by its bean properties into a JSONObject and then bound to
        // Record by matching property names.
        describeDomainRecordsResponse.getBody().getDomainRecords().getRecord().forEach(r -> recordList.add(((JSONObject) JSON.toJSON(r)).toJavaObject(Record.class)));
        // 记录超过一页时，按 TotalCount 继续读取后续各页
        while (recordList.size() < describeDomainRecordsResponse.getBody().getTotalCount()
                && !describeDomainRecordsResponse.getBody().getDomainRecords().getRecord().isEmpty()) {
            // The next page number is taken from the page the service just returned, not from a
            // local counter. For example, with TotalCount 45 and 20 records per page, the list
            // holds 20 after page 1, 40 after page 2 and 45 after page 3, and then the loop ends.
            // The empty-page check stops the loop if the service returns no records before the
            // count is reached.
            describeDomainRecordsRequest.setPageNumber(describeDomainRecordsResponse.getBody().getPageNumber() + 1);
            describeDomainRecordsResponse = client.describeDomainRecords(describeDomainRecordsRequest);
            describeDomainRecordsResponse.getBody().getDomainRecords().getRecord().forEach(r -> recordList.add(((JSONObject) JSON.toJSON(r)).toJavaObject(Record.class)));
        }
        return recordList;
    }

    /**
     * 更新域名记录
     *
     * @param aliyunDdnsConfig DNS 配置
     * @param newRecord        新的域名记录
     * @return 更新后的域名记录
     */
    public static Record updateDomainRecord(AliyunDdnsConfig aliyunDdnsConfig, Record newRecord) throws Exception {
        // Another new client, created for this single update.
        Client client = AliyunDdnsUtils.createClient(aliyunDdnsConfig);

        // RecordId selects the record to change, and the other five fields are sent as its new
        // content.
        UpdateDomainRecordRequest updateDomainRecordRequest = new UpdateDomainRecordRequest()
                .setRecordId(newRecord.getRecordId())
                .setValue(newRecord.getValue())
                .setType(newRecord.getType())
                .setTTL(newRecord.getTTL())
                .setLine(newRecord.getLine())
                .setRR(newRecord.getRR());
        RuntimeOptions runtime = new RuntimeOptions();
        // This read timeout of 1000 (milliseconds in the Tea runtime options) applies only to this
        // update call, not to the describe calls.
        runtime.readTimeout = 1000;
        try {
            client.updateDomainRecordWithOptions(updateDomainRecordRequest, runtime);
        } catch (TeaException e) {
            // 记录未变化时服务返回 DomainRecordDuplicate，视为更新成功
            if (e.getData() == null || !DOMAIN_RECORD_DUPLICATE.equals(e.getData().get(CODE))) {
                // Any other service error, or one without data, reaches the caller unchanged;
                // exceptions other than TeaException are not caught at all.
                throw e;
            }
            log.info("updateDomainRecord unchanged: {}", newRecord.getRecordId());
        }
        // Returns the object that was passed in, not a value read back from the service, and it
        // does so in the unchanged case as well.
        return newRecord;
    }

    /**
     * 批量更新域名记录
     *
     * @param aliyunDdnsConfig 阿里云 DNS 配置
     * @param newRecords       新的域名记录列表
     */
    public static List<Record> updateDomainRecordBatch(AliyunDdnsConfig aliyunDdnsConfig, List<Record> newRecords) throws Exception {
        // Every record is tried even after earlier ones fail, and successes are collected in input
        // order.
        List<Record> succeedList = new ArrayList<>();
        StringBuilder error = new StringBuilder();
        newRecords.forEach(r -> {
            try {
                succeedList.add(updateDomainRecord(aliyunDdnsConfig, r));
            } catch (Exception e) {
                // Only the message of each failure is kept, one per line; a null message appends
                // the text null, so every failure makes the buffer non-empty.
                error.append(e.getMessage()).append("\n");
            }
        });
        // If any record failed, the call throws and the success list is not returned, although
        // those updates were already applied.
        if (BaseUtils.isNotEmpty(error.toString())) {
            log.error("updateDomainRecordBatch error: {}", error);
            // Cuts the trailing newline, so two failures with messages A and B give A, a newline,
            // then B.
            throw new Exception(error.substring(0, error.length() - 1));
        }
        return succeedList;
    }
}
