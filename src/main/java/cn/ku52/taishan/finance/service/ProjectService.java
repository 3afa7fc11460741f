/*
 * Obtains project prices and goods lists from the basic module through BasicClient. Around each
 * remote call it sets a user id and employee id "0" in AuthContext and clears them afterwards.
 * getProjectPrice and padProjectPrice both build a basic-module price request. They can attach the
 * creation time of an existing service bill and return the price string. padProjectPrice first
 * validates a JSON payload and resolves clock type, star level and bill through CommonService.
 * goodsInfoForDevice is gated by a store dictionary setting and returns the local ProjectInfo rows
 * for the goods the basic module lists.
 */
package cn.ku52.taishan.finance.service;

import cn.ku52.taishan.basic.BasicConstant;
import cn.ku52.taishan.basic.client.BasicClient;
import cn.ku52.taishan.basic.dto.EmployeeInfoDto;
import cn.ku52.taishan.basic.dto.HandNumberDto;
import cn.ku52.taishan.basic.dto.ProjectBasicPriceByUserIdDto;
import cn.ku52.taishan.basic.dto.ProjectDto;
import cn.ku52.taishan.basic.dto.ProjectPriceDto;
import cn.ku52.taishan.basic.dto.RoomInnerDto;
import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.util.JsonUtil;
import cn.ku52.taishan.finance.dto.ProjectPriceRequest;
import cn.ku52.taishan.finance.mapper.BillMapper;
import cn.ku52.taishan.finance.mapper.ProjectInfoMapper;
import cn.ku52.taishan.finance.model.Bill;
import cn.ku52.taishan.finance.model.ProjectInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ProjectService {

    @Resource
    BillMapper billMapper;
    @Autowired
    CommonService commonService;
    @Autowired
    BasicClient basicClient;
    @Resource
    ProjectInfoMapper projectInfoMapper;

    public String getProjectPrice(long userId, ProjectPriceRequest request
    ) {
        // The finance request is copied into the basic module's request type of the same simple
        // name, which is why that type is fully qualified.
        cn.ku52.taishan.basic.dto.ProjectPriceRequest priceRequest =
                cn.ku52.taishan.basic.dto.ProjectPriceRequest.builder()
                        .projectId(request.getProjectId())
                        .serviceType(request.getServiceType())
                        .clockType(request.getClockType())
                        .userId(userId)
                        .starLevel(request.getStarLevel())
                        .build();
        // The bill is looked up only when a billId is given. If no service bill is found,
        // billCreatedAt stays unset and pricing goes ahead without it.
        if (!StringUtils.isEmpty(request.getBillId())) {
            Bill bill = billMapper.findServiceById(userId, request.getBillId());
            if (bill != null) {
                priceRequest.setBillCreatedAt(bill.getCreatedAt());
            }
        }

        // The user id and employee id "0" are placed in AuthContext just for this remote call.
        // Both are removed once the call returns.
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<ProjectPriceDto> result = basicClient.projectPrice(priceRequest);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        // A failed basic-module result is rethrown with its message. On success, getData() is
        // dereferenced directly.
        if (!result.isSuccess()) {
            throw new RuntimeException(result.getMessage());
        }
        return result.getData().getPrice();
    }

    /**
     * Returns the per-project basic prices that the basic module reports for this store. A failure
     * is rethrown with a "basic模块接口错误" prefix.
     */
    public List<ProjectBasicPriceByUserIdDto> padProjectBasicPrice(long userId) {
        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<List<ProjectBasicPriceByUserIdDto>> jsonResult = basicClient.projectBasicPriceByUserId(userId);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        return jsonResult.getData();
    }

    public String padProjectPrice(long userId, String number, String data) {
        // data must be a JSON object; its keys are read from the resulting map.
        Map<String, Object> dataMap = JsonUtil.strToObj(data, HashMap.class);

        // Only the presence of each required key is checked here; the values are parsed further
        // down.
        if (!dataMap.containsKey("employee_id")) {
            throw new ValidationException("请传递参数技师ID[employee_id]");
        }
        if (!dataMap.containsKey("project_id")) {
            throw new ValidationException("请传递参数项目ID[project_id]");
        }
        if (!dataMap.containsKey("clock_type")) {
            throw new ValidationException("请传递参数钟类型[clock_type]");
        }

        // project_id is converted through toString, so both a JSON number and a numeric string
        // parse. For example, "12" becomes 12. Zero or negative ids are rejected.
        long projectId = Long.parseLong(dataMap.get("project_id").toString());
        if (projectId <= 0) {
            throw new RuntimeException("项目ID不允许为空");
        }
        // Unlike project_id, clock_type is cast directly, so the parsed value must already be an
        // Integer.
        int clockType = (int) dataMap.get("clock_type");
        cn.ku52.taishan.basic.dto.ProjectPriceRequest request = cn.ku52.taishan.basic.dto.ProjectPriceRequest.builder()
                .userId(userId)
                .projectId(projectId)
                .clockType(clockType)
                .serviceType(10)
                .build();

        ProjectDto projectDto = commonService.findProjectDtoById(userId, request.getProjectId(), "项目不存在");
        // Normal goods force clock type 10 before the alias check, so any clock_type supplied for
        // them is replaced.
        if (projectDto.getIsNormalGoods() == 1) {
            request.setClockType(10);
        }
        if (!BasicConstant.CLOCK_TYPE_NAME_ALIAS.containsKey(request.getClockType())) {
            throw new RuntimeException("钟类型不存在");
        }

        // An employee_id of 0 means no technician and gives star level 0. A negative id is
        // rejected. A positive id has its star level fetched, and the request fails if that lookup
        // fails.
        long employeeId = Long.parseLong(dataMap.get("employee_id").toString());
        if (employeeId < 0) {
            throw new RuntimeException("技师ID不允许为空");
        }
        if (employeeId == 0) {
            request.setStarLevel(0L);
        } else {
            EmployeeInfoDto employeeInfoDto = commonService.findEmployeeInfoDtoById(userId, employeeId, "获取技师星级失败");
            request.setStarLevel(employeeInfoDto.getStarLevel());
        }

        // When a number is given, dictionary type 2360 decides how it is read. If the value is
        // "1", the number is a hand number and its id is used. Otherwise it is a room number, and
        // that room's handId is used. The service bill on that hand supplies billCreatedAt.
        if (!StringUtils.isEmpty(number)) {
            String beginBill = commonService.dictionaryFindByTypeId(userId, 2360L);
            long handId;
            if (beginBill.equals("1")) {
                HandNumberDto handNumberDto = commonService.findHandNumberDtoByNumber(userId, number, "获取手牌数据失败");
                handId = handNumberDto.getId();
            } else {
                RoomInnerDto roomInnerDto = commonService.findNormalRoomDtoByNumber(userId, number, "获取房间数据失败");
                handId = roomInnerDto.getHandId();
            }
            Bill bill = billMapper.findServiceByHandId(userId, handId);
            if (bill != null) {
                request.setBillCreatedAt(bill.getCreatedAt());
            }

        }

        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<ProjectPriceDto> jsonResult = basicClient.projectPrice(request);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!jsonResult.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + jsonResult.getMessage());
        }
        return jsonResult.getData().getPrice();
    }

    public List<ProjectInfo> goodsInfoForDevice(long userId) {
        String dictionaryMallEnable = commonService.dictionaryFindByTypeId(
                userId, 5300L);
        // Dictionary type 5300 must parse as an int and equal 1; anything else throws.
        int mallEnable = Integer.parseInt(dictionaryMallEnable);
        if (mallEnable != 1) {
            throw new RuntimeException("门店未启用水吧管理商品的功能");
        }

        AuthContext.setUserId(String.valueOf(userId));
        AuthContext.setEmployeeId("0");
        JsonResult<List<ProjectDto>> res = basicClient.goodsList(userId);
        AuthContext.removeUserId();
        AuthContext.removeEmployeeId();
        if (!res.isSuccess()) {
            throw new RuntimeException("basic模块接口错误: " + res.getMessage());
        }
        List<ProjectDto> projectDtoList = res.getData();
        // An empty goods list returns a new empty list without querying the mapper.
        if (projectDtoList.size() == 0) {
            return new ArrayList<>();
        }

        // Local ProjectInfo rows are selected by the goods ids. A good with no local row is simply
        // absent from the result.
        return projectInfoMapper.findListByProjectIds(
                userId, projectDtoList.stream().map(ProjectDto::getId).collect(Collectors.toList())
        );
    }

}
