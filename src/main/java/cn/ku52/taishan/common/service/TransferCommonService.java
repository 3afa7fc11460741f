/*
 * Turns caller-supplied change records, either loose maps or TransferDto objects, into Transfer
 * rows and stores them in one batch through TransferMapper. Both entry points converge on insert,
 * which stamps the business type and one shared creation time and fails if the stored row count
 * differs. getAndHandleParams separately fills request parameters from the current AuthContext
 * operator.
 */
package cn.ku52.taishan.common.service;

import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.dto.TransferDto;
import cn.ku52.taishan.common.entity.Transfer;
import cn.ku52.taishan.common.mapper.TransferMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@Service
public class TransferCommonService {

    @Autowired
    TransferMapper transferMapper;

    /**
     * Stores records given as maps with userId, type, data, modifyData and conditionData.
     */
    public void insertList(List<Map<String, Object>> list, String businessType) {
        // userId goes through String.valueOf then parseLong, so a Long, an Integer or a numeric
        // string all work. A missing userId becomes the text "null" and throws
        // NumberFormatException. Other missing values become empty strings.
        insert(list.stream().map(item -> Transfer.builder()
                .userId(Long.parseLong(String.valueOf(item.get("userId"))))
                .type(Objects.toString(item.get("type"), ""))
                .data(Objects.toString(item.get("data"), ""))
                .modifyData(Objects.toString(item.get("modifyData"), ""))
                .conditionData(Objects.toString(item.get("conditionData"), ""))
                .build()).collect(Collectors.toList()), businessType);
    }

    public void insertListByDto(List<TransferDto> list, String businessType) {
        // Values are copied as they are, so a null field stays null, unlike the map path.
        insert(list.stream().map(item -> Transfer.builder()
                .userId(item.getUserId())
                .type(item.getType())
                .data(item.getData())
                .modifyData(item.getModifyData())
                .conditionData(item.getConditionData())
                .build()).collect(Collectors.toList()), businessType);
    }

    /**
     * The parameters of a call to the cloud: the caller's, plus the shop (userId) and the operator
     * (employeeId) of the current request where the caller did not give them.
     */
    public Map<String, Object> getAndHandleParams(Map<String, Object> params) {
        // Copies first so the caller's map is untouched; putIfAbsent keeps a caller's value but
        // also fills a key mapped to null.
        Map<String, Object> result = new HashMap<>(params);
        result.putIfAbsent("userId", AuthContext.getOperator().getUserId());
        result.putIfAbsent("employeeId", AuthContext.getOperator().getEmployeeId());
        return result;
    }

    private void insert(List<Transfer> transferList, String businessType) {
        // An empty list skips the mapper, whose multi-row INSERT needs at least one row.
        if (transferList.isEmpty()) {
            return;
        }
        // Epoch seconds, shared by every row of the batch.
        long now = Instant.now().getEpochSecond();
        transferList.forEach(item -> {
            item.setBusinessType(businessType);
            item.setCreatedAt(now);
        });
        // A count different from the list size raises a RuntimeException.
        if (transferMapper.insertList(transferList) != transferList.size()) {
            throw new RuntimeException("操作失败");
        }
    }
}
