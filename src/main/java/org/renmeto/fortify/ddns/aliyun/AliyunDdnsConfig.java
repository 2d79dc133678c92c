package org.renmeto.fortify.ddns.aliyun;

/**
 * 阿里云 DDNS 配置
 *
 */
public class AliyunDdnsConfig {

    /**
     * 阿里云 AccessKeyId
     */
    private String accessKeyId;

    /**
     * 阿里云 AccessKeySecret
     */
    private String accessKeySecret;

    /**
     * 阿里云 DNS API 地址
     */
    private String endpoint;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}
