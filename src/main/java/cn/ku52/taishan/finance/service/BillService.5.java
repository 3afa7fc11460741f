package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.common.auth.Operator;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.BillUpdateConsumeRequest;
import cn.ku52.taishan.finance.dto.UpdateConsumeDto;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.SellConsumeMapper;
import cn.ku52.taishan.finance.mapper.WorkMapper;
import cn.ku52.taishan.finance.model.Batch;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.SellConsume;
import cn.ku52.taishan.finance.model.Work;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Bill operations that change the database and also queue each change as a transfer record through
 * TransferCommonService.insertList.
 */
@Service
public class BillService {
    @Resource
    BillMapper billMapper;
    @Autowired
    BatchService batchService;
    @Autowired
    TimeoutAddConsumeService timeoutAddConsumeService;
    @Autowired
    TransferCommonService transferCommonService;
    @Resource
    ConsumeMapper consumeMapper;
    @Resource
    WorkMapper workMapper;
    @Autowired
    SellConsumeService sellConsumeService;
    @Autowired
    CommonService commonService;

    /**
     * Moves one hand's bill out of its batch into a newly created batch. The bill must be in
     * status 10 or 20, and at least one other service bill must stay behind in the old batch.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean unbindGroup(Operator operator, int handId, String batchId) {
        if (handId <= 0) {
            throw new ValidationException("手牌ID不合法[handId]");
        }

        if (StringUtils.isEmpty(batchId)) {
            throw new ValidationException("批次ID不允许为空[batchId]");
        }

        Bill bill = billMapper.findOneByBatchIdAndHandId(operator.getUserId(), batchId, handId);
        if (bill == null) {
            throw new DataNotExistException("该手牌账单不存在");
        }

        if (!(bill.getStatus() == 10 || bill.getStatus() == 20)) {
            throw new RuntimeException("该账单不是服务中的状态,不允许操作");
        }

        List<String> billIdList = billMapper.findServiceIdsByBatchId(operator.getUserId(), batchId);
        // A batch with a single service bill cannot be split, because unbinding that bill would
        // leave the old batch without one.
        if (billIdList.size() == 1) {
            throw new RuntimeException("批次下只有一个手牌，不允许解绑");
        }

        List<Map<String, Object>> transferList = new ArrayList<>();

        // The new batch gets the same transferList, so it is inserted in the single insertList
        // call at the end, before the bill record added below.
        Batch batchCreate = batchService.create(operator, transferList);

        long now = Instant.now().getEpochSecond();
        int updateBillRes = billMapper.updateBatchIdByIds(batchCreate.getId(),
                now,
                new ArrayList<String>() {
                    {
                        add(bill.getId());
                    }
                });

        // Zero updated rows throws, which rolls back the transaction, including the batch created
        // above.
        if (updateBillRes == 0) {
            throw new RuntimeException("操作失败");
        }
        Map<String, Object> transferMap = new HashMap<String, Object>();
        transferMap.put("userId", operator.getUserId());
        transferMap.put("type", "bill:update");
        // conditionData must be serialized before the setters below, so that it holds the bill as
        // it was before the change while data holds it after.
        transferMap.put("conditionData", JsonUtil.objToStr(bill));
        bill.setBatchId(batchCreate.getId());
        bill.setUpdatedAt(now);
        transferMap.put("data", JsonUtil.objToStr(bill));
        Map<String, Object> modifyData = new HashMap<String, Object>() {
            {
                put("batch_id", bill.getBatchId());
                put("updated_at", bill.getUpdatedAt());
            }
        };
        // modifyData carries only the changed columns, keyed by column name.
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));

        transferList.add(transferMap);
        transferCommonService.insertList(transferList, "bill:unbind_group");
        return true;
    }

    @Resource
    SellConsumeMapper sellConsumeMapper;

    /**
     * Sets one service type on a list of bills, then on their unpaid normal consumes (with prices
     * recomputed) and on their works, and queues a transfer record for every changed row.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean changeType(Operator operator, String billIdsString, Integer serviceType) {
        if (StringUtils.isEmpty(billIdsString)) {
            throw new ValidationException("账单IDS不允许为空[bill_ids]");
        }

        List<String> billIds;
        try {
            billIds = (List<String>) JsonUtil.strToObj(billIdsString, List.class);
        } catch (Exception e) {
            throw new ValidationException("账单IDS不合法[bill_ids]");
        }

        // Duplicates are rejected here, which lets the count comparison below detect missing
        // bills.
        if (billIds.size() !=
                (new HashSet<>(billIds)).size())
            throw new ValidationException("账单ID不允许重复");

        if (serviceType == null) {
            throw new ValidationException("服务方式不允许为空[service_type]");
        }
        if (!BasicConstant.SERVICE_TYPE_NAME_ALIAS.containsKey(serviceType)) {
            throw new ValidationException("服务方式不合法[service_type]");
        }

        List<Bill> billList = billMapper.findServiceByIds(operator.getUserId(),
                billIds);

        // When nothing is found, the first requested ID is reported.
        if (billList.size() == 0) {
            throw new DataNotExistException("账单不存在 ID: " + billIds.get(0));
        }

        if (billList.size() != billIds.size()) {
            List<String> billIdsExists = billList.stream().map(Bill::getId).collect(Collectors.toList());
            List<String> billIdsNotExists = billIds.stream().filter(item -> !billIdsExists.contains(item))
                    .collect(Collectors.toList());
            if (billIdsNotExists.size() > 0) {
                throw new DataNotExistException("账单不存在 ID: " + billIdsNotExists.get(0));
            }
        }

        List<Bill> billUpdateList = billList.stream().filter(item -> item.getServiceType() != serviceType)
                .collect(Collectors.toList());

        // If every bill already has the requested type, nothing is written and no transfer record
        // is queued.
        if (billUpdateList.size() == 0) {
            return true;
        }
        List<String> billUpdateIds = billUpdateList.stream().map(Bill::getId).collect(Collectors.toList());

        List<Map<String, Object>> transferList = new ArrayList<>();
        long now = Instant.now().getEpochSecond();
        int billUpdateRes = billMapper.updateServiceTypeByIds(serviceType, now, billUpdateIds);
        // Every selected bill must be updated; a shorter count throws and rolls everything back.
        if (billUpdateRes != billUpdateIds.size()) {
            throw new RuntimeException("操作失败");
        }

        for (Bill bill : billUpdateList) {
            Map<String, Object> transferMap = new HashMap<String, Object>();
            transferMap.put("userId", operator.getUserId());
            transferMap.put("type", "bill:update");
            // Snapshot taken before the setters, as in unbindGroup.
            transferMap.put("conditionData", JsonUtil.objToStr(bill));
            bill.setServiceType(serviceType);
            bill.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(bill));
            Map<String, Object> modifyData = new HashMap<String, Object>() {
                {
                    put("service_type", bill.getServiceType());
                    put("updated_at", bill.getUpdatedAt());
                }
            };
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
        }

        List<Consume> consumeList = consumeMapper.findNormalListByBillIds(operator.getUserId(), billUpdateIds);
        // With no normal consumes, only the bill records are inserted, and the timeout
        // accumulation at the end of the method does not run.
        if (consumeList.size() == 0) {
            transferCommonService.insertList(transferList, "bill:change_type");
            return true;
        }

        // Per the messages, pay 10 is unpaid. A single consume in any other pay state aborts the
        // whole change.
        boolean consumesPay = consumeList.stream().anyMatch(item -> item.getPay() != 10);
        if (consumesPay) {
            throw new ValidationException("账单中存在已结账或结账中的消费，不可修改账单类型");
        }
        for (Consume consume : consumeList) {
            // 如果 更新的消费 消费方式一样 则 不修改
            if (consume.getServiceType() == serviceType) {
                continue;
            }
            Map<String, Object> transferMap = new HashMap<String, Object>();
            transferMap.put("userId", operator.getUserId());
            transferMap.put("type", "consume:update");
            transferMap.put("conditionData", JsonUtil.objToStr(consume));

            consume.setServiceType(serviceType);
            // The service type is set first so that the recomputed price, base price and price
            // plan use the new type.
            commonService.projectPrice(consume, true);
            commonService.projectBasicPrice(consume);
            int consumeUpdateRes = consumeMapper.updateServiceTypeById(consume.getId(), serviceType, consume.getPrice(), consume.getPricePlanId(), consume.getBasePrice(), now);
            if (consumeUpdateRes == 0) {
                throw new RuntimeException("消费操作失败");
            }
            consume.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(consume));
            Map<String, Object> modifyData = new HashMap<String, Object>() {
                {
                    put("service_type", consume.getServiceType());
                    put("price", consume.getPrice());
                    put("base_price", consume.getBasePrice());
                    put("price_plan_id", consume.getPricePlanId());
                    put("updated_at", consume.getUpdatedAt());
                }
            };
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));

            transferList.add(transferMap);
            // Receives the consume after its update and appends to the same transferList.
            sellConsumeService.updateNoChangeSellEmployeeId(consume, transferList);
        }

        // Works are read for all normal consumes, including those skipped above, and only those
        // whose type differs are updated.
        List<Work> workList = workMapper.findNormalListByConsumeIds(operator.getUserId(),
                consumeList.stream().map(Consume::getId).collect(Collectors.toList())
        ).stream().filter(item -> item.getServiceType() != serviceType).collect(Collectors.toList());
        if (workList.size() > 0) {
            int workUpdateRes = workMapper.updateServiceTypeByIds(serviceType, workList.stream().map(Work::getId)
                    .collect(Collectors.toList()), now);
            // A partial work update throws and rolls back the bill and consume updates.
            if (workList.size() != workUpdateRes) {
                throw new RuntimeException("技师服务表操作失败");
            }
            for (Work work : workList) {
                Map<String, Object> transferMap = new HashMap<String, Object>();
                transferMap.put("userId", operator.getUserId());
                transferMap.put("type", "work:update");
                transferMap.put("conditionData", JsonUtil.objToStr(work));
                work.setServiceType(serviceType);
                work.setUpdatedAt(now);
                transferMap.put("data", JsonUtil.objToStr(work));
                Map<String, Object> modifyData = new HashMap<String, Object>() {
                    {
                        put("service_type", work.getServiceType());
                        put("updated_at", work.getUpdatedAt());
                    }
                };
                transferMap.put("modifyData", JsonUtil.objToStr(modifyData));

                transferList.add(transferMap);
            }
        }
        //超时时长累计
        for (Bill bill : billUpdateList) {
            // Runs after the bill, consume and work rows have the new type, once per changed bill.
            timeoutAddConsumeService.createByBillId(operator.getUserId(), bill.getId(), transferList);
        }
        //生成 变更项到 transfer
        transferCommonService.insertList(transferList, "bill:change_type");
        return true;
    }

    /*
    调整消费数量
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean updatedQuantity(Operator operator, String consumeId, String billId, String quantityNew) {
        if (StringUtils.isEmpty(consumeId)) {
            throw new ValidationException("消费ID不允许为空[consumeId]");
        }
        if (StringUtils.isEmpty(billId)) {
            throw new ValidationException("账单ID不允许为空[billId]");
        }

        if (StringUtils.isEmpty(quantityNew)) {
            throw new ValidationException("数量不允许为空[quantity]");
        }

        // The text is checked before the Double.parseDouble calls below.
        commonService.checkStringQuantity(quantityNew, "数量不合法[quantity]", false);


        Consume consume = consumeMapper.findOneById(operator.getUserId(), consumeId);
        if (consume == null) {
            throw new DataNotExistException("消费不存在");
        }
        if (consume.getPay() != 10) {
            throw new ValidationException("该消费不是未支付状态,不允许操作");
        }

        if (consume.getStatus() != 10) {
            throw new ValidationException("该消费不是正常状态,不允许操作");
        }
        if (!consume.getBillId().equals(billId)) {
            throw new ValidationException("账单ID与消费ID不匹配");
        }

        //数量 未变化 不处理
        if (quantityNew.equals(consume.getQuantity()) || Double.parseDouble(quantityNew) == Double.parseDouble(consume.getQuantity())) {
            // The quantity counts as unchanged when the text matches or the numbers match; for
            // example "2" and "2.0" both parse to 2.0. No update or transfer record is made.
            return true;
        }
        // 消费数据 request1
        Map<String, Object> consumeRequestMap = new HashMap<String, Object>();
        consumeRequestMap.put("quantity", quantityNew);
        consumeRequestMap.put("service_type", consume.getServiceType());
        consumeRequestMap.put("project_id", consume.getProjectId());
        //钟类型
        consumeRequestMap.put("clock_type", consume.getClockType());
        // The service-begin check is turned off in the DTO below.
        consumeRequestMap.put("service_begin", "");
        consumeRequestMap.put("room_id", consume.getRoomId());

        //技师工作记录 request2
        List<Map<String, Long>> worksMapList = workMapper.findNormalListByConsumeId(operator.getUserId(), consumeId).stream().map(
                item -> new HashMap<String, Long>() {{
                    // Only the employee IDs of the existing works are passed, so the same
                    // technicians are kept.
                    put("employee_id", item.getEmployeeId());
                }
                }).collect(Collectors.toList());

        SellConsume sellConsume = sellConsumeMapper.findDefaultOneByConsumeId(operator.getUserId(), consumeId);

        // The request is rebuilt from the stored consume, with only the quantity replaced.
        BillUpdateConsumeRequest billUpdateConsumeRequest = BillUpdateConsumeRequest.builder()
                .consumeId(consumeId)
                .consume(JsonUtil.objToStr(consumeRequestMap))
                .sellEmployeeId(sellConsume == null ? 0L : sellConsume.getSellEmployeeId())
                .works(JsonUtil.objToStr(worksMapList))
                .build();
        UpdateConsumeDto updateConsumeDto = UpdateConsumeDto.builder()
                .userId(operator.getUserId())
                .operatorEmployeeId(operator.getEmployeeId())
                .request(billUpdateConsumeRequest)
                .canCheckServiceBegin(false)
                .canCheckTask(false)
                .canTransferInsert(true)
                .actionFrom("pc")
                .build();
        updateConsumeInner(updateConsumeDto);
        return true;
    }

    /**
     * 修改钟类型
     *
     * @param operator  操作人
     * @param consumeId
     * @param clockType
     */
    public void mobileConsumeUpdateClockTypeInner(Operator operator, String consumeId, Integer clockType) {
        if (StringUtils.isEmpty(consumeId)) {
            throw new ValidationException("消费ID不允许为空[consumeId]");
        }

        if (clockType == null) {
            throw new ValidationException("钟类型不允许为空[clockType]");
        }

        if (!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey(clockType)) {
            throw new ValidationException("钟类型不合法[clockType]");
        }

        // A setting value of 2 refuses the change. A value that is not numeric throws
        // NumberFormatException.
        String dictionaryRes = commonService.dictionaryFindByTypeId(operator.getUserId(), 2770L);
        if (Integer.parseInt(dictionaryRes) == 2) {
            throw new RuntimeException("您无权更改种类型");
        }

        Consume consume = consumeMapper.findOneById(operator.getUserId(), consumeId);
        if (consume == null) {
            throw new DataNotExistException("消费单不存在");
        }
        if (consume.getStatus() != 10) {
            throw new ValidationException("消费单不是正常状态,不允许操作");
        }

        // Only pay 20 is refused here. Unlike updatedQuantity, other pay values are allowed
        // through.
        if (consume.getPay() == 20) {
            throw new ValidationException("消费单已经是支付状态,不允许操作");
        }
        if (consume.getClockType() == clockType) {
            throw new ValidationException("钟类型与项目的原钟类型相同");
        }

        List<Work> workList = workMapper.findNormalListByConsumeId(operator.getUserId(), consumeId);
        // Exactly one work is required, and it must belong to the operator's own employee.
        if (workList.size() == 0) {
            throw new RuntimeException("该消费单没有工作记录,不允许操作");
        }
        if (workList.size() > 1) {
            throw new RuntimeException("该消费单是多人服务项目,不允许操作");
        }
        Work work = workList.get(0);
        if (work.getEmployeeId() != operator.getEmployeeId()) {
            throw new RuntimeException("操作有误，非当前技师服务的项目");
        }


        // 消费数据 request1
        Map<String, Object> consumeRequestMap = new HashMap<String, Object>();
        // Quantity, service type, project and room are copied unchanged, so only the clock type
        // differs.
        consumeRequestMap.put("quantity", consume.getQuantity());
        consumeRequestMap.put("service_type", consume.getServiceType());
        consumeRequestMap.put("project_id", consume.getProjectId());
        //钟类型
        consumeRequestMap.put("clock_type", clockType);
        consumeRequestMap.put("service_begin", "");
        consumeRequestMap.put("room_id", consume.getRoomId());

        //技师工作记录 request2
        Map<String, Long> worksMap = new HashMap<String, Long>();
        worksMap.put("employee_id", work.getEmployeeId());

        SellConsume sellConsume = sellConsumeMapper.findDefaultOneByConsumeId(operator.getUserId(), consumeId);

        BillUpdateConsumeRequest billUpdateConsumeRequest = BillUpdateConsumeRequest.builder()
                .consumeId(consumeId)
                .consume(JsonUtil.objToStr(consumeRequestMap))
                .sellEmployeeId(sellConsume == null ? 0L : sellConsume.getSellEmployeeId())
                .works(JsonUtil.objToStr(new ArrayList<Map<String, Long>>() {
                    {
                        add(worksMap);
                    }
                }))
                .build();
        // Built like the one in updatedQuantity, but without actionFrom.
        UpdateConsumeDto updateConsumeDto = UpdateConsumeDto.builder()
                .userId(operator.getUserId())
                .operatorEmployeeId(operator.getEmployeeId())
                .request(billUpdateConsumeRequest)
                .canCheckServiceBegin(false)
                .canCheckTask(false)
                .canTransferInsert(true)
                .build();
        updateConsumeInner(updateConsumeDto);

    }

}
