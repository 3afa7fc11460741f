/*
 * Records which employee gets credit for each consume row as a sell-consume record, and queues one
 * change entry per write into the caller's transferList. Each entry holds userId, a type of create
 * or update, the full row as data, the changed columns as modifyData, and the prior row as
 * conditionData, which is left empty for creates. New rows start at status 10. Rows move to 20
 * when they are replaced or cancelled, and to 30 when paid. The integer setting 3550 selects how
 * update and addList pick the employee. addList first checks setting 4480 on pad calls. update may
 * also reassign the other rows of the same bill through updateSellEmployId.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.ConsumeMapper;
import cn.ku52.taishan.finance.mapper.SellConsumeMapper;
import cn.ku52.taishan.finance.model.Consume;
import cn.ku52.taishan.finance.model.SellConsume;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 营销数据操作
 * <p>
 * 数据修改需要判断门店是否需要营销
 *
 */
@Service
public class SellConsumeService {
    /**
     * Reads the normal consume rows of a bill, which update and addList use to find the bill's
     * other consumes.
     */
    @Resource
    ConsumeMapper consumeMapper;

    @Resource
    SellConsumeMapper sellConsumeMapper;

    /**
     * Supplies per-user dictionary values, read here by type ids 3550 and 4480 and parsed with
     * Integer.parseInt, so a non-numeric value throws NumberFormatException.
     */
    @Autowired
    CommonService commonService;


    /**
     * 插入一条营销记录
     *
     * @param consume
     */
    public void insertOneByConsume(
            Consume consume,
            long sellEmployeeId,
            List<Map<String, Object>> transferList
    ) {
        // A zero employee id means no seller, so nothing is written and nothing is added to
        // transferList; update and updateSellEmployId rely on this to skip creation.
        if (sellEmployeeId == 0) {
            return;
        }

        // Any id the mapper returns for this user and consume aborts the call, so a consume gets
        // at most one row from this path.
        Long sellConsumeExists = sellConsumeMapper.findIdByConsumeId(consume.getUserId(), consume.getId());
        if (sellConsumeExists != null) {
            throw new RuntimeException("营销数据异常，只能有1个员工");
        }

        // One timestamp in epoch seconds is used for both createdAt and updatedAt.
        final long now = Instant.now().getEpochSecond();
        // finishAt is not set on the new row.
        SellConsume sellConsumeCreate = SellConsume
                .builder()
                .userId(consume.getUserId())
                .consumeId(consume.getId())
                .projectId(consume.getProjectId())
                .quantity(consume.getQuantity())
                .starLevel(consume.getStarLevel())
                .clockType(consume.getClockType())
                .serviceType(consume.getServiceType())
                .sellEmployeeId(sellEmployeeId)
                .status(10)
                .consumeCreatedAt(consume.getCreatedAt())
                .createdAt(now)
                .updatedAt(now)
                .build();
        List<SellConsume> sellConsumeList = new ArrayList<>();
        sellConsumeList.add(sellConsumeCreate);

        // A zero count means the single row was not written, and the exception keeps the create
        // entry out of transferList.
        int createRes  = sellConsumeMapper.insertList(sellConsumeList);
        if (createRes == 0) {
            throw new RuntimeException("操作失败");
        }

        // For a create, data and modifyData both carry the whole row, and conditionData is empty
        // because there was no prior row.
        transferList.add(new HashMap<String, Object>(16) {{
            put("userId", consume.getUserId());
            put("type", "sell_consume:create");
            put("data", JsonUtil.objToStr(sellConsumeCreate));
            put("modifyData", JsonUtil.objToStr(sellConsumeCreate));
            put("conditionData", "");
        }});
    }


    /**
     * 插入多条营销数据
     *
     * @param userId
     * @param consumeList
     */
    public void insertListByConsumeList(
            long userId,
            List<Consume> consumeList,
            long sellEmployeeId,
            List<Map<String, Object>> transferList
    ) {
        // An empty or null list is a no-op, so callers may pass the result of a filter unchecked.
        if (consumeList == null || consumeList.size() == 0) {
            return;
        }
        if (sellEmployeeId == 0) {
            return;
        }

        List<String> consumeIds = consumeList.stream().map(Consume::getId).collect(Collectors.toList());
        // Duplicate ids in the input are rejected before any database call; for example, ids [a,
        // b, a] give a list size of 3 against a set size of 2.
        if (consumeIds.size() != new HashSet<>(consumeIds).size()) {
            throw new RuntimeException("营销数据异常，只能有1个员工");
        }

        // Rows take the userId parameter, not each consume's own userId, and share one timestamp.
        List<SellConsume> sellConsumeList = new ArrayList<>();
        final long now = Instant.now().getEpochSecond();
        for (Consume consume : consumeList) {
            SellConsume sellConsume = SellConsume
                    .builder()
                    .userId(userId)
                    .consumeId(consume.getId())
                    .projectId(consume.getProjectId())
                    .quantity(consume.getQuantity())
                    .starLevel(consume.getStarLevel())
                    .sellEmployeeId(sellEmployeeId)
                    .status(10)
                    .clockType(consume.getClockType())
                    .serviceType(consume.getServiceType())
                    .consumeCreatedAt(consume.getCreatedAt())
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
            sellConsumeList.add(sellConsume);
        }

        // A single existing row for any of the ids aborts the whole batch before anything is
        // inserted.
        Long existsId = sellConsumeMapper.findNormalIdByConsumeIds(userId, consumeIds);
        if (existsId != null) {
            throw new RuntimeException("营销数据异常，只能有1个员工");
        }

        int res = sellConsumeMapper.insertList(sellConsumeList);
        // The batch must be inserted in full; a partial count throws before any create entries are
        // queued.
        if (res != sellConsumeList.size()) {
            throw new RuntimeException("操作失败");
        }

        for (SellConsume sellConsume : sellConsumeList) {
            transferList.add(new HashMap<String, Object>() {{
                put("userId", userId);
                put("type", "sell_consume:create");
                put("data", JsonUtil.objToStr(sellConsume));
                put("modifyData", JsonUtil.objToStr(sellConsume));
                put("conditionData", "");
            }});
        }
    }


    /**
     * 通过消耗id删除
     *
     * @param userId
     * @param consumeId
     */
    public void delete(
            long userId,
            String consumeId,
            List<Map<String, Object>> transferList
    ) {
        // If the lookup finds no row for this consume, the call does nothing.
        SellConsume sellConsume = sellConsumeMapper.findDefaultOneByConsumeId(userId, consumeId);
        if (sellConsume == null) {
            return;
        }

        deleteInner(sellConsume, transferList);
    }

    private void deleteInner(
            SellConsume sellConsume,
            List<Map<String, Object>> transferList
    ) {
        // The update names the expected old status 10 and the new status 20, so a row no longer at
        // 10 gives a count of 0 and throws.
        long now = Instant.now().getEpochSecond();
        // 状态由10改为20
        int sellConsumeRes =  sellConsumeMapper.updateStatusById(
                sellConsume.getUserId(), sellConsume.getId(), 10, 20, now);
        if (sellConsumeRes == 0) {
            throw new RuntimeException("操作失败");
        }

        Map<String, Object> transferSellConsumeMap = new HashMap<>();
        transferSellConsumeMap.put("userId", sellConsume.getUserId());
        transferSellConsumeMap.put("type", "sell_consume:update");
        // conditionData is serialized before the setters run, so it holds the pre-update row;
        // moving setStatus above it would make conditionData equal to data.
        transferSellConsumeMap.put("conditionData", JsonUtil.objToStr(sellConsume));
        sellConsume.setStatus(20);
        sellConsume.setUpdatedAt(now);
        transferSellConsumeMap.put("data", JsonUtil.objToStr(sellConsume));
        // modifyData lists only the changed columns, using snake_case keys.
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("status", sellConsume.getStatus());
            put("updated_at", sellConsume.getUpdatedAt());
        }};
        transferSellConsumeMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferSellConsumeMap);
    }


    /**
     * 根据现有数据覆盖更新
     *
     * @param sellEmployeeId
     */
    public void update(
            Consume consume,
            long sellEmployeeId,
            List<Map<String, Object>> transferList
    ) {
        // The 3550 setting is parsed once and picks the branch below; values other than 1, 2 and 4
        // fall through to the bill-wide handling at the end.
        String dictionaryStr = commonService.dictionaryFindByTypeId(consume.getUserId(), 3550L);
        int dictionary = Integer.parseInt(dictionaryStr);

        // The bill must still have normal consume rows; an empty list means the edit is refused.
        List<Consume> consumeList = consumeMapper.findNormalListByBillId(consume.getUserId(), consume.getBillId());
        if (consumeList.size() == 0) {
            throw new RuntimeException("该消费单不合法,不允许修改营销消费");
        }
        // The list is sorted by consumeCreatedAt and then by id, so element 0 is the bill's
        // earliest sell row. It is read before deleteInner runs, so it still includes this
        // consume's old row.
        List<SellConsume> sellConsumeFirstList = sellConsumeMapper
                .findNormalListByConsumeIds(consume.getUserId(), consumeList.stream().map(Consume::getId).collect(Collectors.toList()))
                .stream()
                .sorted(Comparator.comparingLong(SellConsume::getConsumeCreatedAt).thenComparingLong(SellConsume::getId))
                .collect(Collectors.toList());


        SellConsume sellConsume = sellConsumeMapper.findDefaultOneByConsumeId(consume.getUserId(), consume.getId());
        if (sellConsume != null) {
            // In mode 2, an unchanged employee ends the call even if the consume's own fields
            // changed.
            if (
                    dictionary == 2
                    && sellConsume.getSellEmployeeId() == sellEmployeeId
            ) {
                return;
            }
            // When every copied field matches, there is nothing to rebuild. Quantity strings are
            // compared as parsed doubles, so "1" and "1.0" count as equal.
            if (
                    sellConsume.getConsumeId().equals(consume.getId())
                    && sellConsume.getSellEmployeeId() == sellEmployeeId
                    && Double.parseDouble(sellConsume.getQuantity()) == Double.parseDouble(consume.getQuantity())
                    && sellConsume.getProjectId() == consume.getProjectId()
                    && sellConsume.getStarLevel() == consume.getStarLevel()
                    && sellConsume.getConsumeCreatedAt() == consume.getCreatedAt()
                    && sellConsume.getServiceType() == consume.getServiceType()
                    && sellConsume.getClockType() == consume.getClockType()
                    && sellConsume.getFinishAt() == consume.getFinishAt()
            ) {
                return;
            }

            // The current row is retired to status 20 before any replacement is inserted.
            deleteInner(sellConsume, transferList);
        }

        // Modes 1 and 4 simply recreate the row for the given employee; a zero employee leaves
        // this consume with no active row.
        if (dictionary == 1 || dictionary == 4) {
            insertOneByConsume(consume, sellEmployeeId, transferList);
            return;
        }

        // In mode 2, a row is created when an employee is newly given or differs from the old one;
        // the matching case already returned above.
        if (dictionary == 2) {
            if (
                    (sellConsume == null && sellEmployeeId > 0)
                    || (sellConsume != null && sellEmployeeId != sellConsume.getSellEmployeeId())
            ) {
                insertOneByConsume(consume, sellEmployeeId, transferList);
            }
            return;
        }

        // In the remaining modes, this consume's row is recreated first. The steps that follow may
        // then hand the same employee to the rest of the bill.
        if (sellEmployeeId > 0) {
            insertOneByConsume(consume, sellEmployeeId, transferList);
        }

        // Reassigning the bill's other rows applies only when an old row existed and its employee
        // actually changed.
        if (sellConsume == null) {
            return;
        }
        if (sellEmployeeId == sellConsume.getSellEmployeeId()) {
            return;
        }

        if (sellConsumeFirstList.size() == 0) {
            return;
        }

        // Only a change to the bill's earliest sell row spreads to other rows. For example, if
        // consumes A (earliest), B and C are all credited to employee 7, changing A to 9 moves the
        // active rows of B and C to 9.
        if (!sellConsumeFirstList.get(0).getConsumeId().equals(consume.getId())) {
            return;
        }

        // The filter keeps the other consumes' rows that belonged to the old employee and were at
        // status 10 when read.
        List<SellConsume> sellConsumeList = sellConsumeFirstList.stream().filter(
                        item -> !item.getConsumeId().equals(consume.getId())
                        && item.getSellEmployeeId() == sellConsume.getSellEmployeeId()
                        && item.getStatus() == 10
        ).collect(Collectors.toList());
        if (sellConsumeList.size() == 0) {
            return;
        }

        // A zero sellEmployeeId here cancels those rows without creating replacements.
        updateSellEmployId(sellConsumeList, sellEmployeeId, transferList);
    }

    /**
     * 消耗数据有变化时，保持原营销人员重建营销记录
     *
     * @param consume
     * @param transferList
     */
    public void updateNoChangeSellEmployeeId(
            Consume consume,
            List<Map<String, Object>> transferList
    ) {
        String dictionaryStr = commonService.dictionaryFindByTypeId(consume.getUserId(), 3550L);
        int dictionary = Integer.parseInt(dictionaryStr);
        // Mode 2 never rebuilds rows when only the consume's data changes.
        if (dictionary == 2) {
            return;
        }

        SellConsume sellConsume = sellConsumeMapper.findDefaultOneByConsumeId(consume.getUserId(), consume.getId());
        if (sellConsume == null) {
            return;
        }
        // The same field comparison as in update is used, without the employee; a full match means
        // the row is current.
        if (
                sellConsume.getConsumeId().equals(consume.getId())
                && sellConsume.getProjectId() == consume.getProjectId()
                && sellConsume.getStarLevel() == consume.getStarLevel()
                && sellConsume.getClockType() == consume.getClockType()
                && sellConsume.getServiceType() == consume.getServiceType()
                && Double.parseDouble(sellConsume.getQuantity()) == Double.parseDouble(consume.getQuantity())
                && sellConsume.getConsumeCreatedAt() == consume.getCreatedAt()
                && sellConsume.getFinishAt() == consume.getFinishAt()
        ) {
            return;
        }

        // The row is retired, then recreated from the updated consume while keeping its previous
        // employee.
        deleteInner(sellConsume, transferList);
        insertOneByConsume(consume, sellConsume.getSellEmployeeId(), transferList);
    }

    /**
     * 根据消耗id更新为归档状态
     *
     * @param userId
     * @param consumeIds
     */
    public void updateStatusForPay(
            long userId,
            List<String> consumeIds,
            List<Map<String, Object>> transferList
    ) {
        // A null or empty id list, or ids with no matching rows, make the call a no-op.
        if (consumeIds == null || consumeIds.size() == 0) {
            return;
        }
        List<SellConsume> sellConsumeList = sellConsumeMapper.findDefaultListByConsumeIds(userId, consumeIds);
        if (sellConsumeList.size() == 0) {
            return;
        }

        final long now = Instant.now().getEpochSecond();
        // Every found row must be updated; a shortfall throws before any update entries are
        // queued.
        int res = sellConsumeMapper.updatePayByIds(userId, now, sellConsumeList.stream().map(SellConsume::getId).collect(Collectors.toList()));
        if (res != sellConsumeList.size()) {
            throw new RuntimeException("操作失败");
        }

        for (SellConsume sellConsume : sellConsumeList) {
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", userId);
            transferMap.put("type", "sell_consume:update");
            // The pre-update row is captured as conditionData before status 30, finishAt and
            // updatedAt are set to match what the mapper wrote.
            transferMap.put("conditionData", JsonUtil.objToStr(sellConsume));
            sellConsume.setStatus(30);
            sellConsume.setFinishAt(now);
            sellConsume.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(sellConsume));
            Map<String, Object> modifyData = new HashMap<String, Object>() {{
                put("status", sellConsume.getStatus());
                put("finish_at", sellConsume.getFinishAt());
                put("updated_at", sellConsume.getUpdatedAt());
            }};
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
        }
    }

    /**
     * 覆盖更新营销人员id
     *
     * @param sellConsumeList
     * @param sellEmployeeId
     */
    private void updateSellEmployId(
            List<SellConsume> sellConsumeList,
            long sellEmployeeId,
            List<Map<String, Object>> transferList
    ) {
        // An empty list is a no-op, which also protects the get(0) call below.
        if (sellConsumeList == null || sellConsumeList.size() == 0) {
            return;
        }
        final long now = Instant.now().getEpochSecond();
        // All rows are cancelled under the first row's userId, so the list must belong to one
        // user, as the list built in update does.
        int cancelRes = sellConsumeMapper.cancelByIds(
                sellConsumeList.get(0).getUserId(),
                sellConsumeList.stream().map(SellConsume::getId).collect(Collectors.toList()),
                now
        );
        // A cancel count different from the list size throws before any entry is queued.
        if (cancelRes != sellConsumeList.size()) {
            throw new RuntimeException("操作失败");
        }

        for (SellConsume sellConsume : sellConsumeList) {
            Map<String, Object> transferMap = new HashMap<>();
            transferMap.put("userId", sellConsume.getUserId());
            transferMap.put("type", "sell_consume:update");
            transferMap.put("conditionData", JsonUtil.objToStr(sellConsume));
            sellConsume.setStatus(20);
            sellConsume.setUpdatedAt(now);
            transferMap.put("data", JsonUtil.objToStr(sellConsume));
            Map<String, Object> modifyData = new HashMap<String, Object>() {{
                put("status", sellConsume.getStatus());
                put("updated_at", sellConsume.getUpdatedAt());
            }};
            transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
            transferList.add(transferMap);
        }

        // With a zero employee, the rows stay cancelled and nothing new is created.
        if (sellEmployeeId == 0) {
            return;
        }
        List<SellConsume> sellConsumeCreateList = new ArrayList<>();
        for (SellConsume sellConsume : sellConsumeList) {
            // Replacements copy fields from the cancelled rows rather than from a consume, with
            // status reset to 10.
            SellConsume sellConsumeCreate = SellConsume
                    .builder()
                    .userId(sellConsume.getUserId())
                    .consumeId(sellConsume.getConsumeId())
                    .projectId(sellConsume.getProjectId())
                    .quantity(sellConsume.getQuantity())
                    .starLevel(sellConsume.getStarLevel())
                    .sellEmployeeId(sellEmployeeId)
                    .status(10)
                    .clockType(sellConsume.getClockType())
                    .serviceType(sellConsume.getServiceType())
                    .consumeCreatedAt(sellConsume.getConsumeCreatedAt())
                    .createdAt(now)
                    .updatedAt(now)
                    .build();
            sellConsumeCreateList.add(sellConsumeCreate);
        }
        // All replacement rows must be inserted, or the call throws.
        int res = sellConsumeMapper.insertList(sellConsumeCreateList);
        if (res != sellConsumeCreateList.size()) {
            throw new RuntimeException("操作失败");
        }

        for (SellConsume sellConsume : sellConsumeCreateList) {
            transferList.add(new HashMap<String, Object>() {{
                put("userId", sellConsume.getUserId());
                put("type", "sell_consume:create");
                put("data", JsonUtil.objToStr(sellConsume));
                put("modifyData", JsonUtil.objToStr(sellConsume));
                put("conditionData", "");
            }});
        }
    }

    /**
     * 新增营销数据
     *
     * @param userId
     * @param consumeList
     * @param sellEmployeeId
     * @param transferList
     * @param isPad
     * @param canCreateSourceDeviceEmployee
     */
    public void addList(
            long userId,
            List<Consume> consumeList,
            long sellEmployeeId,
            List<Map<String, Object>> transferList,
            boolean isPad,
            boolean canCreateSourceDeviceEmployee
    ) {
        if (consumeList == null || consumeList.size() == 0) {
            return;
        }

        // On pad calls, a 4480 value of 1 requires a positive employee. It inserts directly and
        // skips the 3550 rules.
        if (isPad) {
            String consumeWithSellEmployeeConfig = commonService.dictionaryFindByTypeId(
                    userId,
                    4480L
            );
            if (Integer.parseInt(consumeWithSellEmployeeConfig) == 1) {
                if (sellEmployeeId <= 0) {
                    throw new RuntimeException("营销人员ID不允许为空");
                }
                insertListByConsumeList(userId, consumeList, sellEmployeeId, transferList);
                return;
            }
        }

        String dictionaryStr = commonService.dictionaryFindByTypeId(userId, 3550L);
        int dictionary = Integer.parseInt(dictionaryStr);


        // canCreateSourceDeviceEmployee为true时, 设备使用门店员工的功能才有效
        if (dictionary == 5 && canCreateSourceDeviceEmployee && sellEmployeeId > 0) {
            insertListByConsumeList(userId, consumeList, sellEmployeeId, transferList);
            return;
        }

        // Modes 3 and 5 otherwise credit the employee of the bill's earliest existing sell row.
        // For example, if earlier consume X is credited to employee 4, new consumes are inserted
        // under 4 whatever sellEmployeeId was passed.
        if (dictionary == 3 || dictionary == 5) {
            List<String> consumeIds = consumeList.stream().map(Consume::getId).collect(Collectors.toList());
            // Only the first list item's billId and createdAt are used, so all items are taken to
            // belong to one bill. Other consumes are those not in this list and created no later
            // than that item.
            List<Consume> consumeOtherList = consumeMapper.findNormalListByBillId(userId, consumeList.get(0).getBillId())
                    .stream()
                    .filter(item -> !consumeIds.contains(item.getId()))
                    .filter(item -> item.getCreatedAt() <= consumeList.get(0).getCreatedAt())
                    .collect(Collectors.toList());
            // With no earlier consumes on the bill, the passed employee is used, and zero means no
            // rows.
            if (consumeOtherList.size() == 0) {
                if (sellEmployeeId == 0) {
                    return;
                }
                insertListByConsumeList(userId, consumeList, sellEmployeeId, transferList);
                return;
            }
            List<SellConsume> sellConsumeList = sellConsumeMapper
                    .findNormalListByConsumeIds(userId, consumeOtherList.stream().map(Consume::getId).collect(Collectors.toList()))
                    .stream()
                    .sorted(Comparator.comparingLong(SellConsume::getConsumeCreatedAt).thenComparingLong(SellConsume::getId))
                    .collect(Collectors.toList());
            // Earlier consumes that have no active sell rows also fall back to the passed
            // employee.
            if (sellConsumeList.size() == 0) {
                if (sellEmployeeId == 0) {
                    return;
                }
                insertListByConsumeList(userId, consumeList, sellEmployeeId, transferList);
                return;
            }

            // 存在首单记录,以首单为准
            insertListByConsumeList(userId, consumeList, sellConsumeList.get(0).getSellEmployeeId(), transferList);
            return;
        }

        // Other modes insert only when an employee is given.
        if (sellEmployeeId == 0) {
            return;
        }
        insertListByConsumeList(userId, consumeList, sellEmployeeId, transferList);
    }
}
