package manager.service.impl

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory

// RestTemplate 요청 팩토리 전용 클래스 (Apache HttpClient, 30초 제한)
internal class DocumentRequestFactory : HttpComponentsClientHttpRequestFactory() {
    /**
     * All three timeouts are in milliseconds, so 30000 is 30 seconds.
     */
    init {
        setConnectTimeout(30000)
        setReadTimeout(30000)
        setConnectionRequestTimeout(30000)
    }
}
