/*
 * Manages a store's call requests. Goods calls are created from consume data and recorded in the
 * caller's transfer list. Confirm and cancel are gated on the pending status and stored through
 * transferCommonService. Several read methods map rows to DTOs and attach a status text from
 * CallServe.getStatusString. lockKey gives the per-store lock name that callers can use around
 * these operations.
 */
package cn.ku52.taishan.finance.service;

import cn.hutool.core.bean.BeanUtil;
import cn.ku52.taishan.common.exception.DataNotExistException;
import cn.ku52.taishan.common.service.TransferCommonService;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.inner.CallServeDto;
import cn.ku52.taishan.finance.dto.inner.ConsumeAssembleInnerDto;
import cn.ku52.taishan.finance.mapper.ButteryManageMapper;
import cn.ku52.taishan.finance.mapper.ButteryNoticeMapper;
import cn.ku52.taishan.finance.mapper.CallServeMapper;
import cn.ku52.taishan.finance.model.CallServe;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CallServeService {

    @Autowired
    CommonService commonService;

    @Autowired
    TransferCommonService transferCommonService;

    @Autowired
    CallServeService callServeService;

    @Autowired
    PrintService printService;

    @Autowired
    ModelMapper modelMapper;

    @Resource
    ButteryNoticeMapper butteryNoticeMapper;

    @Resource
    ButteryManageMapper butteryManageMapper;

    @Resource
    CallServeMapper callServeMapper;

    /**
     * 锁
     *
     * @param userId 用户ID
     * @return
     */
    public String lockKey(long userId) {
        // One key per store, for example store 7 gives "call_serve:7", so every call in a store
        // shares the same lock.
        return "call_serve:" + userId;
    }

    public List<CallServeDto> findListByIds(long userId, List<Long> ids) {
        return callServeMapper.findListByIds(userId, ids).stream().map(item -> BeanUtil.toBean(item, CallServeDto.class)).collect(Collectors.toList());
    }

    /**
     * 根据消费表保存的数据 进行创建
     *
     * @param request      消费表保存的数据
     * @param consumeId    消费记录ID
     * @param transferList 操作回调
     */
    public void createByConsumeCreate(ConsumeAssembleInnerDto request, String consumeId, List<Map<String, Object>> transferList) {
        // Only consume data whose callServe flag is 1 creates a call; any other value returns
        // without touching transferList.
        if (request.getCallServe() != 1) {
            return;
        }
        long now = Instant.now().getEpochSecond();
        // A goods call reuses the project ID and name as its service ID and value, and starts
        // pending with an empty source.
        CallServe callServe = CallServe.builder()
                .userId(request.getUserId())
                .type(CallServe.TYPE_GOODS)
                .consumeId(consumeId)
                .projectId(request.getProjectId())
                .handId(request.getHandId())
                .handNumber(request.getHandNumber())
                .roomId(request.getRoomId())
                .roomNumber(request.getRoomNumber())
                .roomName(request.getRoomName())
                .serviceId(request.getProjectId())
                .serviceValue(request.getProjectName())
                .quantity(new BigDecimal(request.getQuantity()).intValue())
                .employeeId(request.getOperator())
                .status(CallServe.STATUS_PENDING)
                .source("")
                .createdAt(now)
                .updatedAt(now)
                .build();
        // A zero row count throws before the transfer entry is added.
        if (callServeMapper.insert(callServe) == 0) {
            throw new RuntimeException("呼叫信息添加失败");
        }
        transferList.add(new HashMap<String, Object>() {{
            put("userId", callServe.getUserId());
            put("type", "call_serve:create");
            put("data", JsonUtil.objToStr(callServe));
            put("modifyData", JsonUtil.objToStr(callServe));
            put("conditionData", "");
        }});
    }

    /**
     * 确定呼叫
     *
     * @param userId
     * @param employeeId 员工ID
     * @param id         呼叫信息ID
     * @param statusNew  新状态
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean confirm(long userId, long employeeId, long id, int statusNew) {
        if (id <= 0) {
            throw new ValidationException("呼叫信息ID不允许为空");
        }
        CallServe callServe = callServeMapper.findOneById(userId, id);
        if (callServe == null) {
            throw new DataNotExistException("呼叫信息不存在");
        }
        // Only calls in status 20 may change, so any other current status is rejected first.
        if (callServe.getStatus() != 20) {
            throw new RuntimeException("该呼叫信息不是待处理状态,不允许操作");
        }
        // Because the status is already known to be 20, this check only rejects a statusNew of 20.
        // Its message names the confirm state for 30 and the cancel state otherwise.
        if (callServe.getStatus() == statusNew) {
            throw new RuntimeException("该呼叫信息已经是" + (statusNew == 30 ? "确认状态" : "取消状态") + ",不允许操作");
        }
        List<Map<String, Object>> transferList = new ArrayList<>();
        transferList.add(handleStatus(callServe, employeeId, statusNew));
        // Status 30 is stored under the confirm tag and any other value under the cancel tag. The
        // method is transactional with rollback on any exception.
        if (statusNew == 30) {
            transferCommonService.insertList(transferList, "call_serve:confirm");
        } else {
            transferCommonService.insertList(transferList, "call_serve:cancel");
        }
        return true;
    }

    /**
     * 呼叫状态变更处理
     *
     * @return Map<String, Object>
     */
    public Map<String, Object> handleStatus(CallServe callServe, long employeeId, int statusNew) {
        throw new ValidationException("暂不支持边缘版本该功能");
    }

    public List<cn.ku52.taishan.finance.dto.CallServeDto> findByMinId(long userId, long minId) {
        // A minId of zero or less returns the store's full list from findListByUserId; otherwise
        // findListByMinId is used. Both paths fill statusString in peek.
        if (minId <= 0) {
            return callServeMapper.findListByUserId(userId).stream().map(item -> modelMapper.map(item, cn.ku52.taishan.finance.dto.CallServeDto.class)).peek(item -> item.setStatusString(CallServe.getStatusString(item.getStatus()))).collect(Collectors.toList());
        }
        return callServeMapper.findListByMinId(userId, minId).stream().map(item -> modelMapper.map(item, cn.ku52.taishan.finance.dto.CallServeDto.class)).peek(item -> item.setStatusString(CallServe.getStatusString(item.getStatus()))).collect(Collectors.toList());
    }

    public List<cn.ku52.taishan.finance.dto.CallServeDto> getHandleList(long userId) {
        // The window reaches back 180 seconds from now, so only calls from the last three minutes
        // are queried.
        long time = Instant.now().getEpochSecond() - 180;
        return callServeMapper.findServiceListByTime(userId, time).stream().map(item -> modelMapper.map(item, cn.ku52.taishan.finance.dto.CallServeDto.class)).peek(item -> item.setStatusString(CallServe.getStatusString(item.getStatus()))).collect(Collectors.toList());
    }

    public List<cn.ku52.taishan.finance.dto.CallServeDto> noHandleInfo(long userId) {
        // Uses the same query and mapping as findByMinId when minId is zero or less.
        return callServeMapper.findListByUserId(userId).stream().map(item -> modelMapper.map(item, cn.ku52.taishan.finance.dto.CallServeDto.class)).peek(item -> item.setStatusString(CallServe.getStatusString(item.getStatus()))).collect(Collectors.toList());
    }

    public List<Map<String, Object>> deviceForHome(long userId, long roomId) {
        // Dictionary entry 4030 equal to 2 returns an empty list. A non-numeric value makes
        // parseInt throw.
        String smallProjectPerson = commonService.dictionaryFindByTypeId(userId, 4030L);
        if (Integer.parseInt(smallProjectPerson) == 2) {
            return new ArrayList<>();
        }
        return callServeMapper.findListByUserIdAndRoomId(userId, roomId).stream().map(
                item -> new HashMap<String, Object>() {{
                    put("id", item.getId());
                    put("name", CallServe.getStatusString(item.getStatus()));
                    put("quantity", item.getQuantity());
                    put("created_at", item.getCreatedAt());
                }}
        ).collect(Collectors.toList());
    }
}
