/*
 * Boots the finance service as a Spring Boot application that also acts as a REST controller. Its
 * annotations turn on caching and scheduled tasks, register MyBatis mappers from two packages,
 * scan components in the common and finance packages, and build Feign clients from two other
 * packages. It supplies a shared RestTemplate bean and a version endpoint.
 */
package cn.ku52.taishan.finance;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@EnableCaching
@EnableScheduling
@SpringBootApplication
@MapperScan({"cn.ku52.taishan.finance.mapper", "cn.ku52.taishan.common.mapper"})
@ComponentScan(basePackages = {"cn.ku52.taishan.common", "cn.ku52.taishan.finance"})
@EnableFeignClients(basePackages = {"cn.ku52.taishan.basic", "cn.ku52.taishan.schedule"})
@RestController
public class FinanceApplication {

    public static void main(String[] args) {
        SpringApplication.run(FinanceApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate(){
        SimpleClientHttpRequestFactory factory =new SimpleClientHttpRequestFactory();

        // Both timeouts are 5000 ms, so a call through this RestTemplate to a slow or unreachable
        // host fails after about five seconds instead of waiting indefinitely.
        factory.setReadTimeout(5000);// 单位为ms
        factory.setConnectTimeout(5000);// 单位为ms

        return  new RestTemplate(factory);
    }

    @GetMapping(value = "/version")
    public Map<String, String> version() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("name", "finance");
        map.put("version", "1.0.0");
        // System.getenv returns null when HOSTNAME is unset, so the hostname entry can be null in
        // the response.
        map.put("hostname", System.getenv("HOSTNAME"));

        return map;
    }
}
