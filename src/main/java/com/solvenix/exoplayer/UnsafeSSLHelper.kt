/*
 * Builds a Media3 HTTP data source factory on an OkHttp client that takes its socket factory and
 * trust manager from OkHttpUtil and uses a hostname verifier returning true for every host.
 */
package com.solvenix.exoplayer

import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import com.solvenix.common.util.OkHttpUtil
import okhttp3.OkHttpClient
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

object UnsafeSSLHelper {
    // 提供一个工厂方法，直接供外部使用
    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    fun createUnsafeDataSourceFactory(): HttpDataSource.Factory {
        return OkHttpDataSource.Factory(
            OkHttpClient.Builder()
                .sslSocketFactory(OkHttpUtil.createSSLSocketFactory(), OkHttpUtil.IGNORE_SSL_TRUST_MANAGER_X509)
                .hostnameVerifier { hostname, session -> true }
                .build()
        )
    }
}
