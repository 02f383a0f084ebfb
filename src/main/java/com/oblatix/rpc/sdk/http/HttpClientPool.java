/*
 * Builds a pooled Apache HttpClient. The nested Builder keeps pool limits, timeouts, idle eviction
 * and retry settings in mutable fields that start with defaults, and its setters can be chained in
 * any order. build() turns them into a RequestConfig, a socket-factory registry for http and
 * https, a pooling connection manager and finally a CloseableHttpClient. Each build() call creates
 * a new connection manager, so clients from separate calls do not share a pool.
 */
package com.oblatix.rpc.sdk.http;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.client.ServiceUnavailableRetryStrategy;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;

/**
 * httpClient连接池
 *
 */
public class HttpClientPool {


    /**
     * Defaults: 500 pooled connections in total and 100 per route, 5000 ms to connect and to lease
     * a connection from the pool, a 10000 ms socket timeout, eviction of connections idle for 60
     * seconds, and I/O retries switched off with a limit of 3.
     */
    public static class Builder {
        //最大连接数
        private int connectMaxTotal = 500;
        //路由最大连接数
        private int defaultMaxPerRoute = 100;
        //连接超时时间
        private int connectTimeout = 5000;
        //从连接池获取连接的超时时间
        private int connectionRequestTimeout = 5000;
        //套接字超时时间
        private int socketTimeout = 10000;
        //清理空闲连接 时间（秒）
        private int evictIdleTime = 60;
        //重试开关
        private boolean isRetry = false;
        //重试次数
        private int retryCount = 3;
        //重试策略
        private ServiceUnavailableRetryStrategy retryStrategy = null;

        /**
         * The total cap applies across all routes, so a per-route limit above it is bounded by
         * this value in practice.
         */
        public Builder setConnectMaxTotal(int connectMaxTotal) {
            this.connectMaxTotal = connectMaxTotal;
            return this;
        }

        public Builder setDefaultMaxPerRoute(int defaultMaxPerRoute) {
            this.defaultMaxPerRoute = defaultMaxPerRoute;
            return this;
        }

        /**
         * Milliseconds, as RequestConfig expects; the two timeout setters below use the same unit.
         */
        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setConnectionRequestTimeout(int connectionRequestTimeout) {
            this.connectionRequestTimeout = connectionRequestTimeout;
            return this;
        }

        public Builder setSocketTimeout(int socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        /**
         * Seconds, because build() passes it with TimeUnit.SECONDS.
         */
        public Builder setEvictIdleTime(int evictIdleTime) {
            this.evictIdleTime = evictIdleTime;
            return this;
        }

        /**
         * Only gates the I/O retry handler; the service-unavailable strategy set by
         * setRetryStrategy is applied regardless of this flag.
         */
        public Builder setRetry(boolean retry) {
            isRetry = retry;
            return this;
        }

        /**
         * The handler compares it with the execution count, so with 3 it agrees after failed
         * executions 1, 2 and 3 and refuses at 4, sending a request at most four times.
         */
        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public Builder setRetryStrategy(ServiceUnavailableRetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        /**
         * The retry handler is a lambda that reads isRetry and retryCount from this builder, so it
         * ignores the exception type and retries any I/O failure while the count allows.
         */
        public CloseableHttpClient build() {

            try {
                //设置连接和请求属性
                RequestConfig requestConfig = RequestConfig.custom()
                        .setSocketTimeout(this.socketTimeout) //socket时间
                        .setConnectTimeout(this.connectTimeout)//连接超时时间
                        .setConnectionRequestTimeout(this.connectionRequestTimeout)//从连接池获取连接的超时时间
                        .setRedirectsEnabled(true)//自动重定向
                        .build();

                //配置https，使用系统默认信任库和主机名校验
                SSLContext sslContext = SSLContexts.custom().loadTrustMaterial((KeyStore) null, null).build();
                SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(sslContext);

                // Only the "http" and "https" schemes are registered, so the pool can open
                // connections just for those two.
                Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", factory)
                        .build();

                // The pool is built over the registry, so plain and TLS connections share the
                // total and per-route limits set next.
                PoolingHttpClientConnectionManager poolingConnectionManager = new PoolingHttpClientConnectionManager(registry);
                //最大连接数
                poolingConnectionManager.setMaxTotal(this.connectMaxTotal);
                //每个路由最大连接数
                poolingConnectionManager.setDefaultMaxPerRoute(this.defaultMaxPerRoute);

                //创建自定义http客户端
                return HttpClients.custom()
                        .setDefaultRequestConfig(requestConfig)
                        .setConnectionManager(poolingConnectionManager)
                        .evictExpiredConnections()
                        //清除过期连接和空闲连接
                        .evictIdleConnections(evictIdleTime, TimeUnit.SECONDS)
                        .setRetryHandler((exception, executionCount, context) -> isRetry && executionCount <= retryCount)
                        .setServiceUnavailableRetryStrategy(this.retryStrategy)
                        .build();

            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
                // The checked SSL setup exceptions become an unchecked RuntimeException carrying
                // only the message, so callers of build() need no checked-exception handling.
                e.printStackTrace();
                throw new RuntimeException(e.getMessage());
            }

        }
    }


}
