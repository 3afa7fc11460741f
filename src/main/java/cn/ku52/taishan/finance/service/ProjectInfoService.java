/*
 * Raises a limited-sale project's remaining quantity in the database. It returns a one-entry
 * "project_info:update" transfer list, or an empty list when any guard skips the update. The
 * method runs in a transaction that rolls back on any exception. The ProjectInfo passed in is
 * mutated to carry the new quantity and update time, so the caller sees the changed object.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.mapper.ProjectInfoMapper;
import cn.ku52.taishan.finance.model.ProjectInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectInfoService {

    @Autowired
    ProjectInfoMapper projectInfoMapper;

    /**
     * 检查，并增加剩余库存
     */
    @Transactional(rollbackFor = Exception.class)
    public List<Map<String, Object>> checkAndAddRemainQuantity(
            long userId, int limitSaleSetting, ProjectInfo projectInfo,
            String quantity, String updatedAt
    ) {
        List<Map<String, Object>> transferList = new ArrayList<>();

        // BigDecimal compareTo treats "0" and "0.00" alike as zero. A quantity that is not numeric
        // throws NumberFormatException here.
        if (new BigDecimal(quantity).compareTo(new BigDecimal("0")) == 0) {
            return transferList;
        }
        // 限售开关
        if (limitSaleSetting != 1) {
            return transferList;
        }
        // 限售项目
        if (projectInfo == null) {
            return transferList;
        }
        // Only the exact string "yes" counts as limited; null or any other value returns an empty
        // list.
        if (!"yes".equals(projectInfo.getIsLimit())) {
            return transferList;
        }

        projectInfoMapper.addRemainQuantity(
                projectInfo.getProjectId(), quantity, updatedAt);

        Map<String, Object> transferMap = new HashMap<>();
        transferMap.put("userId", userId);
        transferMap.put("type", "project_info:update");
        // conditionData is serialized before the object is mutated, so it holds the row as it was
        // before the update.
        transferMap.put("conditionData", JsonUtil.objToStr(projectInfo));

        // The new value is computed from the passed object, not read back from the database. For
        // example, remain "5" plus quantity "3" gives "8", and a quantity of "-2" would give "3".
        BigDecimal remainQuantity = new BigDecimal(projectInfo.getRemainQuantity());
        remainQuantity = remainQuantity.add(new BigDecimal(quantity));
        projectInfo.setRemainQuantity(remainQuantity.toString());
        projectInfo.setUpdatedAt(updatedAt);

        transferMap.put("data", JsonUtil.objToStr(projectInfo));
        // modifyData lists only the changed columns, using their snake_case names.
        Map<String, Object> modifyData = new HashMap<String, Object>() {{
            put("remain_quantity", projectInfo.getRemainQuantity());
            put("updated_at", projectInfo.getUpdatedAt());
        }};
        transferMap.put("modifyData", JsonUtil.objToStr(modifyData));
        transferList.add(transferMap);

        return transferList;
    }


}
