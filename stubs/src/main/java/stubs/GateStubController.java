package stubs;

// Stand-in: the gateway's permission check, answering from each employee's task ids in the seed.

import cn.ku52.taishan.common.api.JsonResult;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import java.util.Map;

import static stubs.Store.num;

@RestController
public class GateStubController {

    @Autowired
    Store store;

    @GetMapping("/gate/task")
    public JsonResult<Boolean> task(@RequestParam("employee_id") long employeeId, @RequestParam("task_id") long taskId) {
        return new JsonResult<>(has(employeeId, taskId));
    }

    public boolean has(long employeeId, long taskId) {
        Map<String, Object> employee = store.one("employees", r -> num(r, "id") == employeeId && num(r, "status") == 10);
        return employee != null && Store.longs(employee.get("tasks")).contains(taskId);
    }
}
