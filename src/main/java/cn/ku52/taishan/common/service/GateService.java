/*
 * Asks a remote gateway over HTTP whether an employee holds a given task permission.
 */
package cn.ku52.taishan.common.service;

import cn.ku52.taishan.common.api.JsonResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class GateService {

    @Value("${gate.url}")
    String gateUrl;

    @Autowired
    RestTemplate restTemplate;

    /**
     * Whether the employee holds the permission (task), as the gateway answers it.
     */
    public boolean task(long employeeId, long taskId) {
        // The two ids fill the URI template variables in order. The ParameterizedTypeReference
        // lets the body be read as JsonResult<Boolean> despite generic erasure.
        JsonResult<Boolean> result = restTemplate.exchange(gateUrl + "/gate/task?employee_id={employeeId}&task_id={taskId}",
                HttpMethod.GET, null, new ParameterizedTypeReference<JsonResult<Boolean>>() {
                }, employeeId, taskId).getBody();
        // A missing body or a failed result throws instead of returning false, so a gateway error
        // is never read as a denial.
        if (result == null || !result.isSuccess()) {
            throw new RuntimeException("gate接口错误: " + (result == null ? "" : result.getMessage()));
        }
        // A null data value counts as false.
        return Boolean.TRUE.equals(result.getData());
    }
}
