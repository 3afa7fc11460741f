/*
 * Runs each scheduled method of AutoTask directly and checks that rows made due change while rows
 * that are not due stay as they were. Rows become due by backdating them or by opening bills whose
 * service began minutes in the past. Tests run in method-name order (k0 through k7) on one shared
 * database, so later tests must allow for rows that earlier ones leave. Before each test the
 * serviceCanUse field of SetupCommonService is set true by reflection and after each it is set
 * false; k0 shows that tasks change nothing while it is false.
 */
package cn.ku52.taishan.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.SetupCommonService;
import cn.ku52.taishan.finance.cron.AutoTask;
import cn.ku52.taishan.finance.service.BillService;
import cn.ku52.taishan.schedule.client.ScheduleClient;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * Each scheduled task run through AutoTask on rows that are due, next to rows that are not.
 * Seed items: hands 1–8 and 102, rooms 2 and 22–24 (24 also for k0), technicians 2, 4, 23 (busy in the seed), 24 (appointment
 * AP-K1), shop 2 (timing goods).
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ScheduledJobsTest extends ApiTest {

    @Autowired
    AutoTask autoTask;

    @Autowired
    SetupCommonService setupCommonService;

    @Autowired
    ScheduleClient scheduleClient;

    @Autowired
    LockService lockService;

    @Autowired
    BillService billService;

    @BeforeEach
    void serviceCanUse() {
        ReflectionTestUtils.setField(setupCommonService, "serviceCanUse", true);
    }

    @AfterEach
    void serviceCannotUse() {
        ReflectionTestUtils.setField(setupCommonService, "serviceCanUse", false);
    }

    /** Opens a bill on the hand with one consume of the project, begun minutesAgo before now. */
    String openBill(long handId, long projectId, long employeeId, int minutesAgo) throws Exception {
        // Start time at minute precision, minutesAgo before now; the long constant makes the
        // multiplication long. With minutesAgo 75 the consume begins 75 minutes ago.
        String begin = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        // An employeeId of 0 leaves the work list empty, giving a consume with no technician.
        String work = employeeId > 0 ? "{\"employee_id\":" + employeeId + ",\"clock_type\":10}" : "";
        // Every consume is placed in room 22 with service type 10.
        ok(post("/app.php/front-api/bill/create", 1).params("handId", handId, "serviceType", 10,
                "consumeList", "[{\"project_id\":" + projectId + ",\"quantity\":\"1\",\"service_type\":10,\"room_id\":22,"
                        + "\"service_begin\":\"" + begin + "\",\"work\":[" + work + "]}]").send());
        // Reads the id of the hand's bill in status 10 or 20; queryForObject fails unless exactly
        // one such bill exists.
        return jdbc.queryForObject("SELECT `id` FROM `pre_bill` WHERE `hand_id` = ? AND `status` IN (10,20)", String.class, handId);
    }

    long consumeCount(String sql, Object... args) {
        // The fragment is pasted after WHERE and args fill its placeholders.
        return jdbc.queryForObject("SELECT COUNT(*) FROM `pre_consume` WHERE " + sql, Long.class, args);
    }

    @Test
    void k0NothingRunsWhileTheServiceCannotBeUsed() throws Exception {
        // Occupies room 24 and backdates it by 3600 so it counts as expired, then turns the
        // service off; neither task cancels the occupation or acts on AP-K1, which k4 later
        // expects to still be pending.
        ok(post("/app.php/front-api/room/occupy", 1).params("roomId", 24).send());
        jdbc.update("UPDATE `pre_room_occupy` SET `created_at` = `created_at` - 3600 WHERE `room_id` = 24");
        serviceCannotUse();

        autoTask.roomOccupyCancel();
        autoTask.createBillByAppointOrder();

        assertEquals(10, jdbc.queryForObject("SELECT `status` FROM `pre_room_occupy` WHERE `room_id` = 24", Integer.class));
        assertEquals(10, scheduleClient.appointOrderFindById(SHOP, "AP-K1").getData().getStatus());
        // Freeing room 24 leaves an older row for it, which is why k7 reads the newest one.
        ok(post("/app.php/front-api/room/cancel-occupy", 1).params("roomId", 24).send());
    }

    @Test
    void k1BillAutoFinishFinishesOnlyBillsWithEveryConsumeEnded() throws Exception {
        // Hand 2 gets a goods-only bill with no consume left at service_end 0; hand 3 gets project
        // 1 with technician 2 still running. Only the first bill moves to status 20.
        String goodsBill = openBill(2, 3, 0, 0);
        String serviceBill = openBill(3, 1, 2, 0);
        assertEquals(0, consumeCount("`bill_id` = ? AND `service_end` = 0", goodsBill));

        autoTask.billAutoFinish();

        assertEquals(20, jdbc.queryForObject("SELECT `status` FROM `pre_bill` WHERE `id` = ?", Integer.class, goodsBill));
        assertEquals(10, jdbc.queryForObject("SELECT `status` FROM `pre_bill` WHERE `id` = ?", Integer.class, serviceBill));
    }

    @Test
    void k1BillAutoFinishReadsTheBillOnlyOnceTheShopLockIsFree() throws Exception {
        // This first run finishes bills already due, so hand 8's new goods bill is the only one in
        // question.
        autoTask.billAutoFinish();
        String goodsBill = openBill(8, 3, 0, 0);
        // Another job of the shop holds its lock and adds a running service to the bill while the task waits.
        long lockId = lockService.acquire(billService.lockKey(SHOP), 30, 1000);
        Thread task = new Thread(autoTask::billAutoFinish);
        task.start();
        Thread.sleep(500);
        jdbc.update("INSERT INTO `pre_consume` (`id`, `user_id`, `bill_id`, `project_id`, `status`, `pay`, `service_end`) "
                + "VALUES (?, 1, ?, 1, 10, 10, 0)", goodsBill + "1", goodsBill);
        lockService.release(lockId);
        task.join();

        assertEquals(10, jdbc.queryForObject("SELECT `status` FROM `pre_bill` WHERE `id` = ?", Integer.class, goodsBill));
    }

    @Test
    void k2ConsumeAutoServiceEndEndsConsumesPastTheirEnd() throws Exception {
        // Hand 4's project 1 began 120 minutes ago and gets ended; hand 5's project 2 begun now
        // stays open.
        String pastBill = openBill(4, 1, 4, 120);
        String currentBill = openBill(5, 2, 2, 0);

        autoTask.consumeAutoServiceEnd();

        assertEquals(0, consumeCount("`bill_id` = ? AND `service_end` = 0", pastBill));
        assertEquals(1, consumeCount("`bill_id` = ? AND `service_end` = 0", currentBill));
    }

    @Test
    void k3EmployeeAutoFreeFreesBusyTechniciansWithNothingToServe() throws Exception {
        openBill(6, 1, 2, 0);
        // Runs the task 11 seconds after hand 6's bill puts technician 2 to work. Technician 23,
        // busy in the seed with nothing to serve, goes back to 10, while technician 2 stays at 20.
        Thread.sleep(11000);

        autoTask.employeeAutoFree();

        assertEquals(10, scheduleClient.employeeStatusFindListByEmployeeIds(SHOP, Collections.singletonList(23L)).getData().get(0).getOperationStatus());
        assertEquals(20, scheduleClient.employeeStatusFindListByEmployeeIds(SHOP, Collections.singletonList(2L)).getData().get(0).getOperationStatus());
    }

    @Test
    void k4CreateBillByAppointOrderOpensBillsForDueAppointments() throws Exception {
        // The due appointment AP-K1 becomes one active project 1 consume in room 2 and leaves
        // status 10, while AP1001 stays at 10.
        autoTask.createBillByAppointOrder();

        assertEquals(1, consumeCount("`room_id` = 2 AND `project_id` = 1 AND `status` = 10"));
        assertNotEquals(10, scheduleClient.appointOrderFindById(SHOP, "AP-K1").getData().getStatus());
        assertEquals(10, scheduleClient.appointOrderFindById(SHOP, "AP1001").getData().getStatus());
    }

    @Test
    void k5CreateConsumeByTimeoutAddConsumeAddsAClockToOverdueConsumes() throws Exception {
        // Hand 7's project 1 began 75 minutes ago and gets a second project 1 consume; hand 102's,
        // begun now, keeps its single consume.
        String overdueBill = openBill(7, 1, 4, 75);
        String currentBill = openBill(102, 1, 2, 0);

        autoTask.createConsumeByTimeoutAddConsume();

        assertEquals(2, consumeCount("`bill_id` = ? AND `project_id` = 1", overdueBill));
        assertEquals(1, consumeCount("`bill_id` = ?", currentBill));
    }

    @Test
    void k6CreateAutoConsumeAddsTimingGoodsOnce() throws Exception {
        // Opens the bill as user 2, setting the headers on the request directly; on opening, shop
        // 2's timing goods project 203 is added once.
        ok(new Call(MockMvcRequestBuilders.post("/app.php/front-api/bill/left-out").header("X-User-Id", 2)
                .header("X-Employee-Id", 1).header("X-Gateway", 1)).params("handId", 201, "serviceType", 10).send());
        String billId = jdbc.queryForObject("SELECT `id` FROM `pre_bill` WHERE `user_id` = 2 AND `hand_id` = 201 AND `status` = 10", String.class);
        assertEquals(1, consumeCount("`bill_id` = ? AND `project_id` = 203", billId));
        // As if the bill had been opened before the timing goods' hours began.
        jdbc.update("DELETE FROM `pre_auto_consume` WHERE `user_id` = 2");
        jdbc.update("DELETE FROM `pre_consume` WHERE `bill_id` = ?", billId);

        // Two runs add project 203 back only once and keep one pre_auto_consume row for it.
        autoTask.createAutoConsume();
        autoTask.createAutoConsume();

        assertEquals(1, consumeCount("`bill_id` = ? AND `project_id` = 203", billId));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM `pre_auto_consume` WHERE `user_id` = 2 AND `project_id` = 203", Long.class));
    }

    @Test
    void k7RoomOccupyCancelCancelsExpiredOccupations() throws Exception {
        ok(post("/app.php/front-api/room/occupy", 1).params("roomId", 23).send());
        ok(post("/app.php/front-api/room/occupy", 1).params("roomId", 24).send());
        // Only room 23's occupation is backdated; the task sets it to 20 and room 24's newest
        // occupation stays at 10.
        jdbc.update("UPDATE `pre_room_occupy` SET `created_at` = `created_at` - 3600 WHERE `room_id` = 23");

        autoTask.roomOccupyCancel();

        assertEquals(20, jdbc.queryForObject("SELECT `status` FROM `pre_room_occupy` WHERE `room_id` = 23", Integer.class));
        assertEquals(10, jdbc.queryForObject("SELECT `status` FROM `pre_room_occupy` WHERE `room_id` = 24 ORDER BY `id` DESC LIMIT 1", Integer.class));
    }
}
