/*
 * Runs TaskService jobs on Spring cron schedules; each method is a one-line delegation with no try
 * block, so all logic and any exception handling belong to TaskService. The first cron field is
 * seconds. The 10- and 30-second offsets start some jobs later in the minute than the ones at
 * second 0.
 */
package cn.ku52.taishan.finance.cron;

import cn.ku52.taishan.finance.service.TaskService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AutoTask {

    private static final Logger log = LoggerFactory.getLogger(AutoTask.class);

    @Autowired
    TaskService taskService;

    /**
     * 账单自动结算
     */
    @Scheduled(cron = "0 */2 * * * ?")
    public void billAutoFinish() {
        // Fires at second 0 of minutes 0, 2, 4 and so on.
        taskService.autoFinish();
    }

    /**
     * 房间到期
     */
    @Scheduled(cron = "0 */1 * * * ?")
    public void consumeAutoServiceEnd() {
        taskService.consumeAutoEnd();
    }

    /**
     * 自动修改员工状态
     */
    @Scheduled(cron = "30 */1 * * * ?")
    public void employeeAutoFree() {
        // Fires every minute at second 30, half a minute after the every-minute jobs at second 0.
        taskService.updateEmployeeStatusToFree();
    }

    /**
     * 预约开台
     */
    @Scheduled(cron = "0 */3 * * * ?")
    public void createBillByAppointOrder() {
        taskService.createBillByAppointOrder();
    }

    /**
     * 预约加台到时间自动加台
     */
    @Scheduled(cron = "10 */2 * * * ?")
    public void createConsumeByTimeoutAddConsume() {
        // Fires at second 10 of minutes 0, 2, 4 and so on, ten seconds after billAutoFinish on
        // those minutes.
        taskService.createConsumeByTimeoutAddConsume();
    }

    /**
     * 自动创建消费
     */
    @Scheduled(cron = "10 */3 * * * ?")
    public void createAutoConsume() {
        // Fires at second 10 of every third minute. On minutes divisible by 6, such as 0, 6 and
        // 12, it starts at the same moment as createConsumeByTimeoutAddConsume.
        taskService.createAutoConsume();
    }

    /**
     * 分钟检查包间房是否存在占用预约
     */
    @Scheduled(cron = "0 */1 * * * ?")
    public void roomOccupyCancel() {
        taskService.roomOccupyCancel();
    }

}
