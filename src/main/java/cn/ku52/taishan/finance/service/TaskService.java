/*
 * Timed finance jobs that, shop by shop, cancel stale room occupations, end overdue consumes,
 * close bills with no open consume, free busy employees, open bills from appointment orders, add a
 * clock from timeout-add records and add timed goods to bills in service. Every entry point
 * without parameters first checks serviceCanUse, and all but autoFinish fetch every shop id from
 * the basic client under user and employee id "0", held in AuthContext only around that call.
 * Data-changing work goes through the self-injected taskService proxy, so its @Transactional
 * methods get a real transaction, under a per-shop lock from lockService. Each change appends
 * transfer records that transferCommonService.insertList stores under a source tag.
 */
package cn.ku52.taishan.finance.service;

import cn.hutool.core.date.DateUtil;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.TimingProjectDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.SetupCommonService;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillCreateRequest;
import cn.ku52.taishan.finance.dto.inner.ConsumeAssembleInnerDto;
import cn.ku52.taishan.finance.dto.inner.CreateInnerRequest;
import cn.ku52.taishan.finance.mapper.AutoConsumeMapper;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.RoomOccupyMapper;
import cn.ku52.taishan.finance.mapper.TimeoutAddConsumeMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.AutoConsume;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.RoomOccupy;
import cn.ku52.taishan.finance.model.TimeoutAddConsume;
import cn.ku52.taishan.finance.model.Work;
import cn.ku52.taishan.schedule.client.ScheduleClient;
import cn.ku52.taishan.schedule.dto.EmployeeStatusDto;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerDto;
import cn.ku52.taishan.schedule.dto.inner.AppointOrderInnerSearch;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaskService {
    private static final Logger log = LoggerFactory.getLogger(TaskService.class);

    @Autowired
    ConsumeService consumeService;
    @Autowired
    TransferCommonService transferCommonService;
    @Autowired
    BillService billService;
    @Autowired
    CommonService commonService;
    @Autowired
    BasicClient basicClient;
    @Resource
    ConsumeMapper consumeMapper;
    @Resource
    TimeoutAddConsumeMapper timeoutAddConsumeMapper;
    @Resource
    WorkMapper workMapper;
    @Resource
    AutoConsumeMapper autoConsumeMapper;
    @Autowired
    ScheduleClient scheduleClient;
    @Resource
    RoomOccupyMapper roomOccupyMapper;
    @Resource
    BillMapper billMapper;
    @Autowired
    TaskService taskService;
    @Resource
    LockService lockService;
    @Resource
    RoomOccupyService roomOccupyService;
    @Autowired
    SetupCommonService setupCommonService;

    /**
     * 开房订单过期自动取消
     */
    public void roomOccupyCancel() {
        // When the shared setup reports the service unusable, the job does nothing at all for any
        // shop.
        if (!setupCommonService.serviceCanUse()) {
            return;
        }

        // The shop list is read as the system identity "0"; both ids are removed right after the
        // call so later work on this thread does not carry them.
        AuthContext.setUserId("0");
        AuthContext.setEmployeeId("0");

        JsonResult<List<Long>> userRes = basicClient.userFindIds();

        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();

        // A failed shop lookup throws and aborts the whole run, as no shop can be chosen.
        if (!userRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误:" + userRes.getMessage());
        }

        if (userRes.getData().size() == 0) {
            return;
        }

        // No try/catch here, so an exception from one shop ends the loop and the shops after it
        // are not processed in this run.
        for (long userId : userRes.getData()) {
            taskService.roomOccupyCancelByUserId(userId);
        }
    }

    /**
     * 开房订单过期自动取消
     *
     * @param userId 商场ID
     */
    public void roomOccupyCancelByUserId(long userId) {
        // Pages of 100 by offset until a short page comes back; 250 rows take three queries (100,
        // 100, 50), and exactly 200 take a third query that returns 0 rows.
        int page = 1;
        int limit = 100;
        List<RoomOccupy> dataList = new ArrayList<>();

        while (true) {
            List<RoomOccupy> list = roomOccupyMapper.findNormalListByUserId(userId, limit, (page - 1) * limit);
            dataList.addAll(list);

            if (list.size() < limit) {
                break;
            }

            page++;
        }

        if (dataList.size() == 0) {
            return;
        }

        // Dictionary type 3130 holds the timeout in minutes, turned into seconds; "30" gives 1800.
        // A non-numeric value makes parseInt throw out of this shop's run.
        String timeStr = commonService.dictionaryFindByTypeId(userId, 3130L);
        long time = Integer.parseInt(timeStr) * 60L;
        long now = Instant.now().getEpochSecond();
        int total = 0;
        int error = 0;
        for (RoomOccupy roomOccupy : dataList) {
            // Orders created inside the window are kept; with now 10000 and time 1800, createdAt
            // 8200 is kept, and only createdAt 8199 or earlier is cancelled.
            if (roomOccupy.getCreatedAt() >= now - time) {
                continue;
            }
            total++;
            // Starts at 0 so the finally block has a value to release even when acquire throws
            // before assigning one.
            long lockId = 0;
            String key = roomOccupyService.lockKey(userId);
            try {
                // The key comes from roomOccupyService for the shop, so each order is cancelled
                // while no other holder of that shop's room lock acts; a busy lock only counts an
                // error and the loop moves on.
                lockId = lockService.acquire(key, 30, 1000);

                // Through the proxy, so each order is its own transaction and a failure on one
                // does not undo the orders already cancelled.
                boolean res = taskService.roomOccupyCancelAction(userId, roomOccupy, now);
                if (!res) {
                    error++;
                }
            } catch (LockException e) {
                error++;
            } finally {
                lockService.release(lockId);
            }
        }
    }

    /**
     * 开房订单过期自动取消
     *
     * @param userId 商场ID
     * @param roomOccupy 开房订单
     * @param now 当前时间
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean roomOccupyCancelAction(long userId, RoomOccupy roomOccupy, long now) {
        List<Map<String, Object>> transferList = new ArrayList<>();
        // The update is given 10 and 20 with the time; 0 changed rows means the row was not
        // updated, so nothing is recorded and false is returned for the caller to count.
        int roomOccupyUpdateRes = roomOccupyMapper.updateStatusById(userId, roomOccupy.getId(), 10, 20, now);
        if (roomOccupyUpdateRes == 0) {
            return false;
        }

        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", roomOccupy.getUserId());
        transferMap.put("type", "room_occupy:update");
        // conditionData is serialised before the status and time are set, so it holds the row as
        // it was; data is serialised after, with the new values. Swapping these steps would make
        // both identical.
        transferMap.put("conditionData", JsonUtil.objToStr(roomOccupy));
        roomOccupy.setStatus(20);
        roomOccupy.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(roomOccupy));
        // modifyData lists only the two columns changed by the update, under their column names.
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("status", roomOccupy.getStatus());
            put("updated_at", roomOccupy.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        // Called inside this transaction, so an exception here rolls back the status change as
        // well.
        transferCommonService.insertList(transferList, "finance_cron:room_occupy_cancel");

        return true;
    }

    /**
     * 未结束消费自动结束
     *
     * @param userId 商场ID
     */
    public int consumeAutoEndByUserId(long userId) {
        // Dictionary type 2550 chooses the mode; only value 2 adds a grace period from type 4870
        // in minutes, e.g. "15" gives 900 seconds. A negative grace skips the shop. Any other mode
        // leaves the grace at 0.
        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2550L);
        int autoEndTime = 0;
        if (Integer.parseInt(dictionaryRes) == 2) {
            autoEndTime = Integer.parseInt(commonService.dictionaryFindByTypeId(userId, 4870L)) * 60;
            if (autoEndTime < 0) {
                return 0;
            }
        }

        long now = Instant.now().getEpochSecond();
        // findNotEndList is given a point 172800 seconds (two days) before now.
        long time = now - 2 * 24 * 3600;
        List<Consume> consumeList = consumeMapper.findNotEndList(userId, time);
        if (consumeList.size() == 0) {
            return 0;
        }

        List<Map<String, Object>> transferList = new ArrayList<>();
        List<Consume> consumeListForUpdate = new ArrayList<>();

        for (Consume consume : consumeList) {
            // Planned end in seconds is serviceBegin plus serviceTime × quantity × 60, any
            // fraction of a second rounded up; serviceTime 60, quantity "1.5" and begin 1000 give
            // 1000 + 5400 = 6400.
            long finishTime = new BigDecimal(consume.getServiceTime()).multiply(new BigDecimal(consume.getQuantity())).multiply(new BigDecimal(60)).add(new BigDecimal(consume.getServiceBegin())).setScale(0, RoundingMode.CEILING).longValue();
            // A consume is ended only once its end plus grace has passed; with end 6400 and grace
            // 900 it is skipped while now is below 7300 and taken from 7300 on.
            if (finishTime > now || (finishTime + autoEndTime > now)) {
                continue;
            }

            consumeListForUpdate.add(consume);
        }

        long lockId = 0;
        String key = billService.lockKey(userId);

        // Held around the whole batch, so all chosen consumes of the shop end under one lock and
        // one transaction; a busy lock makes the shop return 0 for this run.
        try {
            lockId = lockService.acquire(key, 30, 1000);

            taskService.consumeEndAction(userId, consumeListForUpdate, transferList);
        } catch (LockException e) {
            return 0;
        } finally {
            lockService.release(lockId);
        }

        // The count is of transfer records that consumeEndAction left in the shared list, not of
        // consumes.
        return transferList.size();
    }

    @Transactional(rollbackFor = Exception.class)
    public void consumeEndAction(long userId, List<Consume> consumeListForUpdate, List<Map<String, Object>> transferList) {
        // transferList is handed to finishInner and stored afterwards only if it is non-empty, so
        // a batch that records nothing writes no transfer rows.
        consumeService.finishInner(userId, consumeListForUpdate, transferList);

        if (transferList.size() > 0) {
            transferCommonService.insertList(transferList, "finance_cron:consume_end");
        }
    }

    /**
     * 未结束消费自动结束
     */
    public void consumeAutoEnd() {
        if (!setupCommonService.serviceCanUse()) {
            return;
        }

        AuthContext.setUserId("0");
        AuthContext.setEmployeeId("0");

        JsonResult<List<Long>> basicRes = basicClient.userFindIds();

        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();

        if (!basicRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + basicRes.getMessage());
        }

        if (basicRes.getData().size() == 0) {
            return;
        }

        int total = 0;
        for (long userId : basicRes.getData()) {
            try {
                // Each shop is caught separately, so one shop's failure is printed and the next
                // shop still runs.
                total = taskService.consumeAutoEndByUserId(userId) + total;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void autoFinishUpdateOne(long userId, String billId) {
        List<Map<String, Object>> transferList = new ArrayList<>();

        // A missing bill throws, which autoFinish catches and counts as an error.
        Bill bill = billMapper.findOneById(userId, billId);
        if (bill == null) {
            throw new RuntimeException("账单不存在 ID:" + billId);
        }

        // Only bills in status 10 are closed; any other status is left alone without error.
        if (bill.getStatus() != 10) {
            return;
        }

        // Any unfinished consume on the bill keeps it open; only a bill with none moves to status
        // 20.
        String consumeId = consumeMapper.findIdNotFinishByBillId(bill.getUserId(), bill.getId());
        if (consumeId != null) {
            return;
        }

        billService.updateStatus(bill, 20, transferList);

        transferCommonService.insertList(transferList, "finance_cron:bill_finish");
    }

    /**
     * 将能钟自动结束的账单，结束掉
     */
    public void autoFinish() {
        if (!setupCommonService.serviceCanUse()) {
            return;
        }

        // Active bills are read across all shops at once, so no shop list or AuthContext is
        // needed; the lock key is then taken from each bill's own shop.
        List<Bill> billList = billMapper.findActiveStatusList();
        if (billList.size() == 0) {
            return;
        }

        long now = Instant.now().getEpochSecond();
        int errorNum = 0;
        for (Bill bill : billList) {
            long lockId = 0;
            String key = billService.lockKey(bill.getUserId());
            try {
                lockId = lockService.acquire(key, 30, 1000);

                // Each bill runs in its own transaction, so one failure does not undo the others.
                // The shop lock is taken outside it, so the checks read and the transaction commits
                // while no other job of the shop acts; a busy lock counts as an error.
                taskService.autoFinishUpdateOne(bill.getUserId(), bill.getId());
            } catch (Exception e) {
                e.printStackTrace();
                errorNum++;
            } finally {
                lockService.release(lockId);
            }
        }
    }

    /**
     * 技师状态定时纠正
     */
    public void updateEmployeeStatusToFree() {
        if (!setupCommonService.serviceCanUse()) {
            return;
        }

        AuthContext.setUserId("0");
        AuthContext.setEmployeeId("0");

        // Unlike the other jobs there is no empty check; an empty list just makes the loop below
        // do nothing.
        JsonResult<List<Long>> basicRes = basicClient.userFindIds();

        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();

        if (!basicRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + basicRes.getMessage());
        }

        for (long userId : basicRes.getData()) {
            // Called directly rather than through the proxy, and without a try/catch, so a
            // schedule failure for one shop stops the shops after it.
            updateOneEmployeeStatusToFree(userId);
        }
    }

    /**
     * 技师状态定时纠正
     * @param userId 商场ID
     */
    public void updateOneEmployeeStatusToFree(long userId) {
        // Here the context carries the shop's own id rather than "0", for the busy-list call.
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");

        JsonResult<List<EmployeeStatusDto>> listJsonResult =scheduleClient.employeeStatusFindBusyList(userId);

        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();

        if (!listJsonResult.isSuccess()) {
            throw new RuntimeException("schedule模块接口错误: " + listJsonResult.getMessage());
        }

        List<EmployeeStatusDto> list = listJsonResult.getData();
        if (list.size() == 0) {
            return;
        }

        List<Long> employeeIds = list.stream().map(EmployeeStatusDto::getEmployeeId).distinct().collect(Collectors.toList());
        if (employeeIds.size() == 0) {
            return;
        }

        int total = 0;

        // Every busy entry is tried, each in its own try/catch so one failed release does not stop
        // the others.
        for (EmployeeStatusDto employeeStatusDto : list) {
            try {
                total = taskService.employeeFree(userId, employeeStatusDto) + total;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 技师定时闲纠正
     *
     * @param userId 商场ID
     * @param employeeStatusDto 技师状态信息
     * @return 成功个数
     */
    public int employeeFree(long userId, EmployeeStatusDto employeeStatusDto) {
        // An employee who still has an unfinished consume is busy for a reason and is left as is.
        String consumeIdNotFinish = consumeMapper.findNotFinishIdByEmployeeId(userId, employeeStatusDto.getEmployeeId());
        if (consumeIdNotFinish != null) {
            return 0;
        }

        long now = Instant.now().getEpochSecond();
        // Entries changed less than 10 seconds ago are skipped; updatedAt at now minus 5 returns
        // 0, now minus 10 goes on.
        long time = now - employeeStatusDto.getUpdatedAt();
        if (time < 10) {
            return 0;
        }

        long lockId = 0;
        // The shop's bill lock is held across the remote release, so it does not run at the same
        // time as other bill work of the shop under that lock; a busy lock returns 0.
        String key = billService.lockKey(userId);
        try {
            lockId = lockService.acquire(key, 30, 1000);

            AuthContext.setUserId(String.valueOf(userId));
            AuthContext.setEmployeeId("0");

            JsonResult<Boolean> scheduleRes = scheduleClient.employeeStatusFree(userId, employeeStatusDto.getEmployeeId(), "finance_cron:employee_free");

            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();

            // A failed release throws; the lock is still released in finally and the caller prints
            // the error.
            if (!scheduleRes.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误: "+ scheduleRes.getMessage());
            }
        } catch (LockException e) {
            return 0;
        } finally {
            lockService.release(lockId);
        }

        return 1;
    }

    /**
     * 定时根据预约单建立账单
     */
    public void createBillByAppointOrder() {
        if (!setupCommonService.serviceCanUse()) {
            return;
        }

        AuthContext.setUserId("0");
        AuthContext.setEmployeeId("0");

        JsonResult<List<Long>> basicRes = basicClient.userFindIds();

        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();

        if (!basicRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + basicRes.getMessage());
        }

        if (basicRes.getData().size() == 0) {
            return;
        }

        for (long userId : basicRes.getData()) {
            createBillByAppointOrderByUserId(userId);
        }
    }

    /**
     * 定时根据预约单建立账单
     *
     * @param userId 商场ID
     */
    public void createBillByAppointOrderByUserId(long userId) {
        // Dictionary type 2600 is a delay in minutes; a negative value turns the job off for the
        // shop, and the same value is reused below as the wait after the employee time.
        String dictionaryRes = commonService.dictionaryFindByTypeId(userId, 2600L);
        if (Integer.parseInt(dictionaryRes) < 0) {
            return;
        }

        AppointOrderInnerSearch appointOrderListInnerSearch = AppointOrderInnerSearch
                .builder()
                .userId(userId)
                .page(1)
                .pageSize(100)
                .build();

        List <AppointOrderInnerDto> data = new ArrayList<>();

        // Pages of 100 are fetched, with the shop id set in the context around each call, until a
        // page shorter than 100 arrives.
        while (true) {
            AuthContext.setUserId(String.valueOf(userId));
            AuthContext.setEmployeeId("0");

            JsonResult<List<AppointOrderInnerDto>> appointOrderJsonResult = scheduleClient.appointOrderList(appointOrderListInnerSearch);

            AuthContext.removeUserId();
            AuthContext.removeEmployeeId();

            if (!appointOrderJsonResult.isSuccess()) {
                throw new RuntimeException("schedule模块接口错误: " + appointOrderJsonResult.getMessage());
            }

            List<AppointOrderInnerDto> list = appointOrderJsonResult.getData();
            data.addAll(list);

            if (list.size() < appointOrderListInnerSearch.getPageSize()) {
                break;
            }

            appointOrderListInnerSearch.setPage(appointOrderListInnerSearch.getPage() + 1);
        }

        if (data.size() == 0) {
            return;
        }

        int total = 0;
        int errorNum = 0;
        long now = Instant.now().getEpochSecond();
        // Bill creation mode for the shop; only "1" makes the loop pick a hand number before
        // creating the bill.
        String createBillType = commonService.dictionaryFindByTypeId(userId, 2360L);

        for (AppointOrderInnerDto appointOrderInnerDto : data) {
            // An order is used only with status 10, an employee and an employee time set, and
            // after the delay; value "5" needs 300 seconds, so employeeTime at now minus 200 is
            // skipped.
            if (appointOrderInnerDto.getStatus() != 10 || appointOrderInnerDto.getEmployeeId() == 0 || appointOrderInnerDto.getEmployeeTime() == 0 || (now - appointOrderInnerDto.getEmployeeTime()) < (Integer.parseInt(dictionaryRes) * 60L) ) {
                continue;
            }

            // Project content is a JSON array of objects; the project_id of each entry selects
            // projects, and those with isPend 20 are gathered.
            List<Map<String, Object>> content = JsonUtil.strToObj(appointOrderInnerDto.getProjectContent(), ArrayList.class);
            List<Long> contentProjectIds = content.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList());
            List<ProjectDto> projectDtoList = commonService.findProjectDtoListByIds(userId, contentProjectIds, "项目不存在");
            List<Long> projectDtoListPendYes = projectDtoList.stream().filter(item -> item.getIsPend() == 20).map(ProjectDto::getId).collect(Collectors.toList());

            // When any such project is present and dictionary type 3050 is 2, the order is
            // skipped.
            if (projectDtoListPendYes.size() > 0) {
                String projectQz = commonService.dictionaryFindByTypeId(userId, 3050L);
                if (Integer.parseInt(projectQz) == 2) {
                    continue;
                }
            }

            total++;

            Long handId = null;
            if (createBillType.equals("1")) {
                // The hand ids returned by findServiceHandIdsByUserId are passed to
                // handNumberFindOne; a null result skips the order.
                List<Long> handIds = billMapper.findServiceHandIdsByUserId(userId);

                AuthContext.setUserId(String.valueOf(userId));
                AuthContext.setEmployeeId("0");

                JsonResult<Long> handNumberRes = basicClient.handNumberFindOne(userId, handIds);

                AuthContext.removeUserId();
                AuthContext.removeEmployeeId();

                // This throw is outside the try below, so it ends the shop's loop and, as
                // createBillByAppointOrder does not catch it, the run for later shops too.
                if (!handNumberRes.isSuccess()) {
                    throw new RuntimeException("basic模块接口错误:" + handNumberRes.getMessage());
                }

                if (handNumberRes.getData() == null) {
                    continue;
                }

                handId = handNumberRes.getData();
            }

            Operator operator = Operator
                    .builder()
                    .employeeId(0L)
                    .userId(userId)
                    .build();

            // A busy lock is swallowed by the inner catch and the order is just skipped; any other
            // exception reaches the outer catch, is printed and counted.
            try {
                long lockId = 0;
                String key = billService.lockKey(userId);
                try {
                    lockId = lockService.acquire(key, 30, 1000);

                    taskService.createBillFromFrontInner(operator, appointOrderInnerDto, handId);
                } catch (LockException e) {
                } finally {
                    lockService.release(lockId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorNum++;
            }
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void createBillFromFrontInner(Operator operator, AppointOrderInnerDto appointOrderInnerDto, Long handId) throws Exception {
        // The room comes from the order itself; the transfer source tag marks these bills as made
        // by this job.
        billService.createBillForAppointOrder(operator, appointOrderInnerDto, handId, appointOrderInnerDto.getRoomId(), true, false, false, "finance_cron:create_from_appoint");
    }

    /**
     * 根据超时加钟创建消费
     */
    public void createConsumeByTimeoutAddConsume() {
        if (!setupCommonService.serviceCanUse()) {
            return;
        }

        AuthContext.setUserId("0");
        AuthContext.setEmployeeId("0");

        JsonResult<List<Long>> basicRes = basicClient.userFindIds();

        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();

        if (!basicRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + basicRes.getMessage());
        }

        if (basicRes.getData().size() == 0) {
            return;
        }

        for (long userId : basicRes.getData()) {
            createConsumeByTimeoutAddConsumeByUserId(userId);
        }
    }

    /**
     * 根据超时加钟创建消费
     *
     * @param userId 商场ID
     */
    public void createConsumeByTimeoutAddConsumeByUserId(long userId) {
        long now = Instant.now().getEpochSecond();
        // findListByUserId is given the current time along with the shop.
        List<TimeoutAddConsume> timeoutAddConsumeList = timeoutAddConsumeMapper.findListByUserId(userId, now);

        if (timeoutAddConsumeList.size() == 0) {
            return;
        }

        for (TimeoutAddConsume timeoutAddConsume : timeoutAddConsumeList) {
            Consume consume = consumeMapper.findOneById(userId, timeoutAddConsume.getConsumeId());
            // A record whose consume is missing is skipped and stays in the table.
            if (consume == null) {
                continue;
            }

            // As in the appointment job, a busy lock skips the record silently and other
            // exceptions are printed without stopping the loop.
            try {
                long lockId = 0;
                String key = billService.lockKey(userId);
                try {
                    lockId = lockService.acquire(key, 30, 1000);

                    taskService.timeoutAddConsumeCreateOne(userId, timeoutAddConsume, consume);
                } catch (LockException e) {
                } finally {
                    lockService.release(lockId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 根据超时加钟创建消费
     *
     * @param userId 商场ID
     * @param timeoutAddConsume 超时加钟记录
     * @param consume 消费
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean timeoutAddConsumeCreateOne(long userId, TimeoutAddConsume timeoutAddConsume, Consume consume) throws Exception {
        List<Map<String, Object>> transferList = new ArrayList<>();

        // Deleting the record first claims it; 0 rows means it is already gone, so the method ends
        // with true and creates nothing.
        int timeoutAddConsumeRes = timeoutAddConsumeMapper.deleteById(userId, timeoutAddConsume.getId());
        if (timeoutAddConsumeRes == 0) {
            return true;
        }

        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", timeoutAddConsume.getUserId());
        transferMap.put("type", "timeout_add_consume:delete");
        transferMap.put("conditionData", JsonUtil.objToStr(timeoutAddConsume));
        transferMap.put("modifyData", "");
        transferMap.put("data", "");
        transferList.add(transferMap);

        // A missing bill throws, rolling back the deletion so the record remains for a later run.
        Bill bill = billMapper.findOneById(userId, consume.getBillId());
        if (bill == null) {
            throw new RuntimeException("获取账单数据失败");
        }

        // The returns of false below end without an exception, so the deletion commits while no
        // consume is created.
        if (bill.getStatus() != 10 && bill.getStatus() != 20) {
            return false;
        }

        List<Work> workList = workMapper.findNormalListByConsumeId(userId, consume.getId());
        if (workList.size() == 0) {
            return false;
        }

        // Only a consume with exactly one active work gets the added clock; more than one returns
        // true with nothing created.
        if (workList.size() > 1) {
            return true;
        }

        Work workOrigin = workList.get(0);

        // The same employee must still have an unfinished consume on this bill; otherwise no clock
        // is added.
        List<Consume> consumeOtherNotFinishList = consumeMapper.findNotFinishByEmployeeIdAndBillId(userId, consume.getBillId(), workOrigin.getEmployeeId());
        if (consumeOtherNotFinishList.size() == 0) {
            return false;
        }

        Operator operator = Operator
                .builder()
                .userId(userId)
                .employeeId(0L)
                .build();

        // The new consume copies the project, service type and room of the timed-out one with
        // quantity "1.0", and one work entry for the same employee with the same clock type.
        Map<String, Object> consumeListMap = new HashMap<>();
        consumeListMap.put("project_id", consume.getProjectId());
        consumeListMap.put("quantity", "1.0");
        consumeListMap.put("service_type", consume.getServiceType());
        consumeListMap.put("room_id", consume.getRoomId());
        consumeListMap.put("work", new ArrayList<Map<String, Object>>() {{
            add(new HashMap<String, Object>() {{
                put("employee_id", workOrigin.getEmployeeId());
                put("clock_type", consume.getClockType());
            }});
        }});

        // The bill's own hand and service type are reused; consumeList is sent as a JSON string
        // holding the one entry.
        BillCreateRequest billCreateRequest = BillCreateRequest
                .builder()
                .handId(bill.getHandId())
                .serviceType(bill.getServiceType())
                .consumeList(JsonUtil.objToStr(new ArrayList<Map<String, Object>>() {{
                    add(consumeListMap);
                }}))
                .build();

        CreateInnerRequest createInnerRequest = CreateInnerRequest
                .builder()
                .billCanExists(true)
                .canOvertime(true)
                .build();

        Map<String, Object> resMap = billService.createInner(operator, billCreateRequest, createInnerRequest);
        // The delete record stays first, followed by the records from createInner, all stored in
        // one insertList call inside the transaction.
        List<Map<String, Object>> transferListAfter = (List<Map<String, Object>>)resMap.get("transferList");
        transferList.addAll(transferListAfter);
        transferCommonService.insertList(transferList, "finance_cron:create_consume_by_timeout_add_consume");

        return true;
    }

    /**
     * 获取计时商品
     * @param userId 商场ID
     * @param projectQuantityMap 出参,商品对应的数量
     * @return 商品对象
     */
    private List<ProjectDto> getTimingProject(long userId, Map<Long, String> projectQuantityMap) {
        // The timing list is read with the shop id in the context, removed right after the call.
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<List<TimingProjectDto>> jsonResult = basicClient.timingProjectFindNormalListByUserId(userId);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();

        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }

        if (jsonResult.getData().size() == 0) {
            return new ArrayList<>();
        }

        List<TimingProjectDto> timingProjectDtoList = jsonResult.getData();

        long now = Instant.now().getEpochSecond();
        // Seconds since local midnight, so each item's begin and end are compared as seconds of
        // the day.
        long beginOfDay = DateUtil.beginOfDay(DateUtil.date()).getTime() / 1000;
        long date = now - beginOfDay;
        long twentyFourSecond = 24 * 3600;

        // An end above 86400 marks a window across midnight; begin 79200 with end 93600 matches at
        // 82800 (date ≥ begin) and at 3600 (≤ 93600 − 86400 = 7200), but not at 10800.
        List<TimingProjectDto> timingProjectDtoUsefulList = timingProjectDtoList.stream().filter(
                item -> ((item.getEnd() <= twentyFourSecond) && (date >= item.getBegin()) && (date <= item.getEnd())) ||
                        ((item.getEnd() > twentyFourSecond) && (date < item.getBegin()) && (date <= item.getEnd() - twentyFourSecond)) ||
                        ((item.getEnd() > twentyFourSecond) && (date >= item.getBegin()))
        ).collect(Collectors.toList());
        if (timingProjectDtoUsefulList.size() == 0) {
            return new ArrayList<>();
        }

        List<Long> projectIdList = new ArrayList<>();
        for (TimingProjectDto timingProjectDto : timingProjectDtoUsefulList) {
            // projectQuantityMap is filled as an output; a project named in more than one active
            // item keeps the quantity from the last one read, while its id is added to
            // projectIdList each time.
            List<Map<String, Object>> mapList = JsonUtil.strToObj(timingProjectDto.getProjectContent(), ArrayList.class);
            projectIdList.addAll(mapList.stream().map(item -> commonService.objectToLong(item.get("project_id"))).collect(Collectors.toList()));

            for (Map<String, Object> map : mapList) {
                projectQuantityMap.put(commonService.objectToLong(map.get("project_id")), String.valueOf(map.get("quantity")));
            }
        }

        // Only projects with isNormalGoods 1 are returned, so the later check in
        // handleAddConsumeDataForTiming holds for ids taken from this list.
        return commonService.findNormalProjectDtoListByIds(userId, projectIdList, "商品获取失败").stream().filter(item -> item.getIsNormalGoods() == 1).collect(Collectors.toList());
    }

    /**
     * 定时自动创造消费明细
     */
    public void createAutoConsume() {
        if (!setupCommonService.serviceCanUse()) {
            return;
        }

        AuthContext.setUserId("0");
        AuthContext.setEmployeeId("0");

        JsonResult<List<Long>> basicRes = basicClient.userFindIds();

        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();

        if (!basicRes.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + basicRes.getMessage());
        }

        if (basicRes.getData().size() == 0) {
            return;
        }

        for (long userId : basicRes.getData()) {
            createAutoConsumeByUserId(userId);
        }
    }

    /**
     * 定时自动创造消费明细
     *
     * @param userId 商场ID
     */
    public void createAutoConsumeByUserId(long userId) {
        List<Bill> billList = billMapper.findServiceByUserId(userId);

        if (billList.size() == 0) {
            return;
        }

        // Filled by getTimingProject and read per project when the consume quantities are built.
        Map<Long, String> projectQuantityMap = new HashMap<>();
        List<ProjectDto> projectDtoList = getTimingProject(userId, projectQuantityMap);

        if (projectDtoList.size() == 0) {
            return;
        }

        List<Long> projectIds = projectDtoList.stream().map(ProjectDto::getId).collect(Collectors.toList());
        Map<Long, ProjectDto> projectDtoMap = projectDtoList.stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity()));
        // Hand numbers for all bills of the shop are fetched in one call and then looked up per
        // bill.
        Map<Long, HandNumberDto> handNumberDtoMap = commonService.findHandNumberDtoMapByHandIds(userId, billList.stream().map(Bill::getHandId).collect(Collectors.toList()), "获取手牌数据失败");

        int total = 0;
        for (Bill bill : billList) {
            HandNumberDto handNumberDto = handNumberDtoMap.get(bill.getHandId());
            List<ConsumeAssembleInnerDto> consumeAssembleInnerDtoList = handleAddConsumeDataForTiming(userId, bill, projectIds, handNumberDto, projectDtoMap, projectQuantityMap);

            if (consumeAssembleInnerDtoList.size() == 0) {
                continue;
            }

            try {
                long lockId = 0;
                String key = billService.lockKey(userId);
                try {
                    lockId = lockService.acquire(key, 30, 1000);

                    List<Map<String, Object>> transferList = new ArrayList<>();
                    // true makes timingCreateConsumeOne store the transfer records itself in the
                    // same transaction; total counts those records.
                    taskService.timingCreateConsumeOne(userId, true, transferList, consumeAssembleInnerDtoList);
                    total = transferList.size() + total;
                } catch (LockException e) {
                } finally {
                    lockService.release(lockId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void createAutoConsumeForBusiness(long userId, Bill bill, String billId, List<Map<String, Object>> transferList) throws Exception {
        Bill billEnd;
        // A passed bill takes precedence over billId; with neither, or an id that finds no row,
        // nothing is done.
        if (bill == null) {
            if (StringUtils.isEmpty(billId)) {
                return;
            }

            billEnd = billMapper.findOneById(userId, billId);
        } else {
            billEnd = bill;
        }

        if (billEnd == null) {
            return;
        }

        // Only bills in status 10 or 20 get timed goods.
        if (billEnd.getStatus() != 10 && billEnd.getStatus() != 20) {
            return;
        }

        Map<Long, String> projectQuantityMap = new HashMap<>();
        List<ProjectDto> projectDtoList = getTimingProject(userId, projectQuantityMap);
        if (projectDtoList.size() == 0) {
            return;
        }

        List<Long> projectIds = projectDtoList.stream().map(ProjectDto::getId).collect(Collectors.toList());
        Map<Long, ProjectDto> projectDtoMap = projectDtoList.stream().collect(Collectors.toMap(ProjectDto::getId, Function.identity()));
        HandNumberDto handNumberDto = commonService.findHandNumberDtoByHandId(userId, billEnd.getHandId(), "获取手牌数据失败");

        List<ConsumeAssembleInnerDto> consumeAssembleInnerDtoList = handleAddConsumeDataForTiming(userId, billEnd, projectIds, handNumberDto, projectDtoMap, projectQuantityMap);
        if (consumeAssembleInnerDtoList.size() == 0) {
            return;
        }

        // false leaves the transfer records in the caller's list for the caller to store; through
        // the proxy with the default propagation this joins a transaction already open in the
        // caller.
        taskService.timingCreateConsumeOne(userId, false, transferList, consumeAssembleInnerDtoList);
    }

    /**
     * 定时任务对应的的消费对象
     * @param userId 商场ID
     * @param bill 账单对象
     * @param projectIds 应该补充的记录
     * @param handNumberDto 手牌号码对象
     * @param projectDtoMap 计时商品
     * @param projectMap 商品对应的数量
     * @return 消费部分
     */
    public List<ConsumeAssembleInnerDto> handleAddConsumeDataForTiming(long userId, Bill bill, List<Long> projectIds, HandNumberDto handNumberDto, Map<Long, ProjectDto> projectDtoMap, Map<Long, String> projectMap) {
        List<ConsumeAssembleInnerDto> consumeAssembleInnerDtoList = new ArrayList<>();
        if (projectIds.size() == 0) {
            return consumeAssembleInnerDtoList;
        }

        // A project counts as already added when an auto-consume row for one of this bill's
        // consumes names it; with projects [5, 7] and 5 already recorded, only 7 is built.
        List<String> consumeIds = consumeMapper.findIdsByBillId(userId, bill.getId());
        List<Long> projectNotExistsIds = new ArrayList<>();
        if (consumeIds.size() > 0) {
            List<Long> projectExistsIds = autoConsumeMapper.findProjectIdsByConsumeIds(userId, consumeIds).stream().distinct().collect(Collectors.toList());

            if (projectExistsIds.size() == 0) {
                projectNotExistsIds.addAll(projectIds);
            } else {
                projectNotExistsIds.addAll(projectIds.stream().filter(item -> !projectExistsIds.contains(item)).collect(Collectors.toList()));
            }
        } else {
            projectNotExistsIds.addAll(projectIds);
        }

        if (projectNotExistsIds.size() == 0) {
            return consumeAssembleInnerDtoList;
        }

        long now = Instant.now().getEpochSecond();

        for (Long projectId : projectNotExistsIds) {
            ProjectDto projectDto = projectDtoMap.get(projectId);
            if (projectDto.getIsNormalGoods() != 1) {
                throw new RuntimeException("不是普通商品,不允许添加");
            }

            // The quantity from the timing content is passed through moneySetDecimal with 1 and
            // used as both quantity and afterQuantity, starting from "0.0".
            String quantity = commonService.moneySetDecimal(projectMap.get(projectId), 1);
            // Service begins now with no room or seller, operator 0, service type 10 and operate
            // type 30.
            ConsumeAssembleInnerDto consumeAssembleInnerDto = ConsumeAssembleInnerDto
                    .builder()
                    .billId(bill.getId())
                    .billCreatedAt(bill.getCreatedAt())
                    .billEmployeeId(bill.getEmployeeId())
                    .handId(bill.getHandId())
                    .afterQuantity(quantity)
                    .beforeQuantity("0.0")
                    .projectId(projectDto.getId())
                    .projectName(projectDto.getName())
                    .allowDiscount(projectDto.getAllowDiscount())
                    .isNormalGoods(projectDto.getIsNormalGoods())
                    .projectType(projectDto.getType())
                    .callServe(projectDto.getCallServe())
                    .needRoom(projectDto.getNeedRoom())
                    .serviceTime(projectDto.getServiceTime())
                    .handNumber(handNumberDto.getNumber())
                    .operator(0L)
                    .serviceBegin(now)
                    .quantity(quantity)
                    .roomNumber("")
                    .roomName("")
                    .roomId(0L)
                    .sellEmployeeId(0L)
                    .serviceType(10)
                    .operateType(30)
                    .userId(userId)
                    .build();

            consumeAssembleInnerDtoList.add(consumeAssembleInnerDto);
        }

        return consumeAssembleInnerDtoList;
    }

    /**
     * 定时自动创造消费明细单条方法
     *
     * @param userId 商场ID
     * @param canInsertTransfer 是否直接记录同步，返回修改数据
     * @param transferList 返回数据修改
     * @param consumeAssembleInnerDtoList 消费数据
     */
    @Transactional(rollbackFor = Exception.class)
    public void timingCreateConsumeOne(long userId, boolean canInsertTransfer, List<Map<String, Object>> transferList, List<ConsumeAssembleInnerDto> consumeAssembleInnerDtoList) throws Exception {
        if (consumeAssembleInnerDtoList.size() == 0) {
            return;
        }

        long now = Instant.now().getEpochSecond();
        // The consumes are inserted with operator 0 and their transfer records go into the same
        // list.
        List<Consume> consumeCreateList = billService.consumeInsertList(0L, consumeAssembleInnerDtoList, transferList);
        List<AutoConsume> autoConsumeCreateList = new ArrayList<>();

        // One auto-consume row of type 10 per new consume; these rows are what
        // handleAddConsumeDataForTiming reads next time, so a project is added only once per bill.
        for (Consume consume : consumeCreateList) {
            AutoConsume autoConsume = AutoConsume
                    .builder()
                    .consumeId(consume.getId())
                    .userId(consume.getUserId())
                    .type(10)
                    .projectId(consume.getProjectId())
                    .quantity(consume.getQuantity())
                    .createdAt(now)
                    .updatedAt(now)
                    .build();

            autoConsumeCreateList.add(autoConsume);
        }

        int autoConsumeRes = autoConsumeMapper.insertList(autoConsumeCreateList);
        // A short insert count throws, rolling back the consumes inserted above in the same
        // transaction.
        if (autoConsumeRes != autoConsumeCreateList.size()) {
            throw new RuntimeException("操作失败");
        }

        // Each auto-consume row gets a create record carrying the full row as both data and
        // modifyData.
        for (AutoConsume autoConsume : autoConsumeCreateList) {
            transferList.add(new HashMap<String, Object>() {{
                put("userId", userId);
                put("type", "auto_consume:create");
                put("data", JsonUtil.objToStr(autoConsume));
                put("modifyData", JsonUtil.objToStr(autoConsume));
                put("conditionData", "");
            }});
        }

        if (canInsertTransfer) {
            transferCommonService.insertList(transferList, "finance_cron:timing_consume");
        }
    }
}
